/*
 * A single no-argument callback for a shutdown begun natively.
 */
package com.welnovik.gtf.jni.callback;

/**
 * Told when the native GTF runtime shuts the application down.
 */
public interface OnShutdownFromNativeListener {

	void onNativeShutdown();
}
