package org.belrito.iris.http;

/**
 * The hub's REST API below "v2.0/user/{userId}/" on the XSI server. The hub token itself comes
 * through the XSI request manager, so no call goes through this interface yet.
 */
public interface HubRestInterface {
}
