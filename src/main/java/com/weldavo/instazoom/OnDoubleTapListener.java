package com.weldavo.instazoom;

/**
 * A listener notified of double, single and long taps.
 */
public interface OnDoubleTapListener {

	/**
	 * Triggered when a double tap occurs.
	 * 
	 */
	public void onDoubleTap();

	/**
	 * Triggered when a single tap occurs.
	 * 
	 */
	public void onSingleTap();

	/**
	 * Triggered when a long tap occurs.
	 * 
	 */
	public void onLongTap();
}
