package com.belrito.android.xsilibrary.errors;

/**
 * Carries no fields or message beyond XsiException.
 */
public class ErrorVariantC extends XsiException {

}
