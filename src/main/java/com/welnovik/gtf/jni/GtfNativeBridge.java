/*
 * Connects a native library to Java listeners: initJNI hands the native side this class's
 * JNI-style name plus a library path and a config path, and initNativeCallbackListeners stores
 * three listeners on a lazily created single instance. The static methods below are entry points
 * for native code; each reads the matching listener from that instance and forwards its arguments,
 * doing nothing while that listener is null.
 */
package com.welnovik.gtf.jni;

import android.util.Log;

import com.welnovik.gtf.jni.callback.OnLayoutCommandsFromNativeListener;
import com.welnovik.gtf.jni.callback.OnShutdownFromNativeListener;
import com.welnovik.gtf.jni.callback.OnTouchFilterValuesChangedFromNativeListener;

public class GtfNativeBridge {

	private static final String LOG_TAG = "GtfJNIBridge";

	private OnTouchFilterValuesChangedFromNativeListener onTouchFilterValuesChangedFromNativeListener;
	private OnLayoutCommandsFromNativeListener onLayoutCommandsFromNativeListener;
	private OnShutdownFromNativeListener onNativeShutdownListener;

	private static GtfNativeBridge instance = null;

	private GtfNativeBridge() {

	}

	/**
	 * Creates the instance on first call; the static callbacks also go through here, so a native
	 * call before any setup still finds an instance, just with null listeners.
	 */
	public static GtfNativeBridge getInstance() {

		if (instance == null) {
			instance = new GtfNativeBridge();

		}
		return instance;
	}

	public void initJNI(String libPath, String cfgPath) {

		String className = this.getClass().getName();

		// JNI expects slash-separated class names, e.g. "com/welnovik/gtf/jni/GtfNativeBridge",
		// so native code can look up the static callback methods below.
		className = className.replace('.', '/');
		Log.d(LOG_TAG, "class name" + className);
		Log.d(LOG_TAG, "libPath" + libPath);
		Log.d(LOG_TAG, "cfgPath" + cfgPath);

		NativeGtfInitCalls.setClassForNativeCallsAndPaths(className, libPath,
				cfgPath);
	}

	/**
	 * Replaces all three listeners at once; passing null for one stops forwarding of its
	 * callbacks.
	 */
	public void initNativeCallbackListeners(
			OnTouchFilterValuesChangedFromNativeListener touchFilterListener,
			OnLayoutCommandsFromNativeListener layoutListener,
			OnShutdownFromNativeListener shutdownListener) {
		this.onTouchFilterValuesChangedFromNativeListener = touchFilterListener;
		this.onLayoutCommandsFromNativeListener = layoutListener;
		this.onNativeShutdownListener = shutdownListener;
	}

	/******** java methods for native calls ***************/

	public static void setTouchFilterFromNative(int filterMovementPixel,
			int filterTimeDeltaMs) {
		// Static so native code can call it without holding an object; the listener comes from the
		// singleton.
		OnTouchFilterValuesChangedFromNativeListener listener = getInstance().onTouchFilterValuesChangedFromNativeListener;
		if (listener != null) {
			listener.onTouchFilterValuesChanged(filterMovementPixel, filterTimeDeltaMs);
		}
	}

	public static void shutdownActivityFromNative() {
		OnShutdownFromNativeListener listener = getInstance().onNativeShutdownListener;
		if (listener != null) {
			listener.onNativeShutdown();
		}
	}

	public static void setKeyboardVisibility(boolean visible) {
		OnLayoutCommandsFromNativeListener listener = getInstance().onLayoutCommandsFromNativeListener;
		if (listener != null) {
			listener.setKeyboardVisibility(visible);
		}
	}

	public static void requestLayoutStatus() {
		// Both layout callbacks share this one listener.
		OnLayoutCommandsFromNativeListener listener = getInstance().onLayoutCommandsFromNativeListener;
		if (listener != null) {
			listener.requestLayoutStatus();
		}
	}

}
