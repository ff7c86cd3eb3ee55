/*
 * Callback contract for toggling a day view and reporting a timestamp.
 */
package org.belrito.iris.callbacks;

public interface DayViewListener {

	public void setShowDayView(boolean open);
	public long getTimeStamp();
	
}
