/*
 * The two methods have the same signatures as LayoutManager's public methods.
 */
package com.welnovik.gtf.jni.callback;

/**
 * Receives the layout commands of the native GTF runtime.
 */
public interface OnLayoutCommandsFromNativeListener {

	void setKeyboardVisibility(boolean keyboardVisible);

	void requestLayoutStatus();
}
