package org.belrito.iris.listeners;

/**
 * Callback handed to a web link screen. Its only caller passes null, so it declares nothing.
 */
public interface WebLinkCallback {
}
