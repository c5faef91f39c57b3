/*
 * Declares the static native methods that KeyInputManager and TouchInputManager call for each
 * forwarded key or touch event.
 */
package com.welnovik.gtf.jni;

/**
 * Hands key and touch input to the native GTF runtime.
 */
public class NativeGtfInputCalls {

	public static native void onKeyEvent(int keyCode, int unicodeChar, boolean pressed);

	public static native void onTouchEvent(int pointerId, int action, float x, float y);
}
