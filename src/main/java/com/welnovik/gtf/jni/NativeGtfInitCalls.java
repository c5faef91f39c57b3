/*
 * Declares the native setup entry point that GtfNativeBridge.initJNI calls.
 */
package com.welnovik.gtf.jni;

class NativeGtfInitCalls {

	public static native void setClassForNativeCallsAndPaths(
			String jClassName, String libraryPath, String xmlFolderPath);
}
