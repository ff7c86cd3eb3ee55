/*
 * Callback contract with a single, argument-free notification hook.
 */
package org.belrito.iris.callbacks;

public interface Notifier {

	void onNotify();
}
