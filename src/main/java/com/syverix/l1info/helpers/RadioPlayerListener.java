package com.syverix.l1info.helpers;

/**
 * Receives the online radio status.
 */
public interface RadioPlayerListener {
	/**
	 * Called when the stream really starts playing (true), and when it stops or fails (false).
	 */
	boolean onRadioStatusChange(boolean isOn);

	/**
	 * Called when the stream cannot be opened or played.
	 */
	void onRadioPlayerError(Exception e);
}
