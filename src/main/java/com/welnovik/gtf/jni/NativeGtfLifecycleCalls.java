/*
 * Declares the native methods that LifecycleManager calls from its SurfaceHolder callbacks.
 */
package com.welnovik.gtf.jni;

import android.view.Surface;

/**
 * Tells the native GTF runtime about the surface it renders into.
 */
public class NativeGtfLifecycleCalls {

	public static native void onSurfaceChanged(Surface surface, int width, int height);

	public static native void onSurfaceDestroyed();
}
