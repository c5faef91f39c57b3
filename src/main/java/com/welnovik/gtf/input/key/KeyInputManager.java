/*
 * Passes only key presses and releases on to NativeGtfInputCalls.onKeyEvent, with the key code,
 * the Unicode character and a pressed flag.
 */
package com.welnovik.gtf.input.key;

import android.view.KeyEvent;

import com.welnovik.gtf.jni.NativeGtfInputCalls;

/**
 * Hands the key presses and releases of the activity to GTF.
 */
public class KeyInputManager {

	/**
	 * @param keyEvent Key event which has been passed by the Activity
	 * @return true if the event was a press or release and has been handed to GTF
	 */
	public boolean handleKeyEvent(KeyEvent keyEvent) {
		int action = keyEvent.getAction();
		// ACTION_MULTIPLE events, such as one built from the string "ab", return false, so nothing
		// is forwarded and the activity handles them.
		if (action != KeyEvent.ACTION_DOWN && action != KeyEvent.ACTION_UP) {
			return false;
		}
		// Keys without a character, such as DPAD_LEFT or BACK, give a Unicode char of 0.
		NativeGtfInputCalls.onKeyEvent(keyEvent.getKeyCode(), keyEvent.getUnicodeChar(),
				action == KeyEvent.ACTION_DOWN);
		return true;
	}
}
