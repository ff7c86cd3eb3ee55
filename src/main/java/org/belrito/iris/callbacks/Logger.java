/*
 * Callback contract for logging tagged messages, errors and warnings.
 */
package org.belrito.iris.callbacks;

public interface Logger {

	public void logMessage(String tag, String message);
	public void logError(Throwable t);
	public void logWarning(String warning);
}
