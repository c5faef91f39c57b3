/*
 * Declares the native method that LayoutManager.requestLayoutStatus uses to report frame size and
 * keyboard flag.
 */
package com.welnovik.gtf.jni;

/**
 * Answers the layout status requests of the native GTF runtime.
 */
public class NativeGtfLayoutCalls {

	public static native void onLayoutStatus(int width, int height, boolean keyboardVisible);
}
