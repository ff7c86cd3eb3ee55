/*
 * Runs off the main thread, so any view updates must be posted to it.
 */
package org.belrito.iris.listeners;

import java.util.List;

/**
 * Receives the rows of a background load of groups, group members or favourites. Called on the
 * loading thread.
 */
public interface GroupDataListener<T> {

    void onDataLoaded(List<T> data);
}
