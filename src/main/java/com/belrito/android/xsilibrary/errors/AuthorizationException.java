package com.belrito.android.xsilibrary.errors;

/**
 * The user's credentials or rights were refused (session, access, authentication); carries no
 * fields or message beyond XsiException.
 */
public class AuthorizationException extends XsiException {

}
