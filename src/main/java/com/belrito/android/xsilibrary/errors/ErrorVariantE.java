/*
 * Declares no members, so it is built only through the no-argument constructor.
 */
package com.belrito.android.xsilibrary.errors;

public class ErrorVariantE extends XsiException {

}
