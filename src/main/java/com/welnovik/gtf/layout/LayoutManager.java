/*
 * Carries out keyboard and layout status requests for one activity. setKeyboardVisibility stores
 * the requested state in a flag and then posts the show or hide to the UI thread.
 * requestLayoutStatus runs on the caller's thread and reports that flag with the visible frame
 * size, so the flag it sends is the last state requested, not one read back from the input method.
 */
package com.welnovik.gtf.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welnovik.gtf.jni.NativeGtfLayoutCalls;

/**
 * Carries out the layout commands of GTF: the soft keyboard and the layout status.
 */
public class LayoutManager {

	private final Activity activity;
	/**
	 * Volatile because it is written by the thread calling setKeyboardVisibility and read by
	 * whichever thread calls requestLayoutStatus.
	 */
	private volatile boolean keyboardVisible = false;

	public LayoutManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows or hides the soft keyboard. GTF calls this from its own thread.
	 */
	public void setKeyboardVisibility(final boolean visible) {
		// The flag is set before the posted show or hide runs, so a status request straight after
		// already reports the new state.
		keyboardVisible = visible;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager =
						(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = activity.getWindow().getDecorView();
				if (visible) {
					// The decor view is the target for both showing and hiding, with no flags.
					inputMethodManager.showSoftInput(view, 0);
				} else {
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Hands GTF the size of the window's visible display frame and whether the keyboard is shown.
	 */
	public void requestLayoutStatus() {
		Rect frame = new Rect();
		// The visible display frame takes screen decorations over the window into account, so its
		// size can differ from the window's.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		NativeGtfLayoutCalls.onLayoutStatus(frame.width(), frame.height(), keyboardVisible);
	}
}
