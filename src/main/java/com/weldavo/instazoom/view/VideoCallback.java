/*
 * Reports when a player's clip is prepared, fails, or finishes playing.
 */
package com.weldavo.instazoom.view;

public interface VideoCallback {

	public void onPrepared();
	public void onError();
	public void onCompletion();
}
