package com.belrito.android.xsilibrary.errors;

/**
 * The exchange with the server failed (request, network); carries no fields or message beyond
 * XsiException.
 */
public class CommunicationException extends XsiException {

}
