/*
 * Its two ints have the same meaning as TouchInputManager.setFilterValues's parameters.
 */
package com.welnovik.gtf.jni.callback;

/**
 * Receives the touch filter values set by the native GTF runtime.
 */
public interface OnTouchFilterValuesChangedFromNativeListener {

	void onTouchFilterValuesChanged(int minMovementPixel, int minTimeDeltaMs);
}
