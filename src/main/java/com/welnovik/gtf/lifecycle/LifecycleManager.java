/*
 * Registers itself on the SurfaceView's holder and forwards surface size changes and destruction
 * to NativeGtfLifecycleCalls.
 */
package com.welnovik.gtf.lifecycle;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welnovik.gtf.jni.NativeGtfLifecycleCalls;

/**
 * Tells GTF when its surface changes and when it goes away.
 */
public class LifecycleManager implements SurfaceHolder.Callback {

	public void setSurfaceView(SurfaceView surfaceView) {
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// surfaceChanged always follows with the size
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Runs on every format or size change, so native code can get the same Surface several
		// times, such as 320x480 and then 480x320 on rotation.
		NativeGtfLifecycleCalls.onSurfaceChanged(holder.getSurface(), width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Android treats the surface as gone once this callback returns.
		NativeGtfLifecycleCalls.onSurfaceDestroyed();
	}
}
