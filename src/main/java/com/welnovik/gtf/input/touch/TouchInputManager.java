/*
 * Forwards touches on the registered SurfaceView to NativeGtfInputCalls.onTouchEvent as pointer
 * id, masked action and coordinates. Non-move actions always go through; a move goes through per
 * pointer only if it passes the filter. handOn writes each pointer's last forwarded position and
 * time, and passesFilter compares against them, so a dropped move never moves the baseline.
 */
package com.welnovik.gtf.input.touch;

import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseLongArray;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.welnovik.gtf.jni.NativeGtfInputCalls;

/**
 * Hands the touches on the GTF surface to GTF. Moves are thinned out by the filter values GTF sets.
 */
public class TouchInputManager implements View.OnTouchListener {

	/**
	 * With both values at 0, a move passes unless its event time is earlier than the last
	 * forwarded one.
	 */
	private int minMovementPixel = 0;
	private int minTimeDeltaMs = 0;
	// position and time of the last event handed on, per pointer id
	private final SparseArray<PointF> lastPositions = new SparseArray<PointF>();
	private final SparseLongArray lastTimes = new SparseLongArray();

	public void setSurfaceView(SurfaceView surfaceView) {
		surfaceView.setOnTouchListener(this);
	}

	/**
	 * @param minMovementPixel distance a move needs from the last position handed on
	 * @param minTimeDeltaMs time a move needs after the last event handed on
	 */
	public void setFilterValues(int minMovementPixel, int minTimeDeltaMs) {
		this.minMovementPixel = minMovementPixel;
		this.minTimeDeltaMs = minTimeDeltaMs;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getActionMasked();
		// Down, up and pointer actions carry only the pointer at getActionIndex, and they reset
		// its baseline.
		if (action != MotionEvent.ACTION_MOVE) {
			handOn(event, event.getActionIndex(), action);
			return true;
		}
		// One move event can hold several pointers, and each is checked on its own.
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (passesFilter(event, i)) {
				handOn(event, i, action);
			}
		}
		return true;
	}

	private boolean passesFilter(MotionEvent event, int pointerIndex) {
		int pointerId = event.getPointerId(pointerIndex);
		PointF last = lastPositions.get(pointerId);
		// A pointer id with no forwarded event yet always passes.
		if (last == null) {
			return true;
		}
		// Both tests must hold. Example with filter 10 px, 50 ms and the last forward at (10,21),
		// t=0: (19,21) at t=100 is 9 px away and is dropped; (10,31) at t=40 fails on time;
		// (16,29) at t=100 is 10 px and 100 ms away, so it passes.
		return Math.hypot(event.getX(pointerIndex) - last.x, event.getY(pointerIndex) - last.y) >= minMovementPixel
				&& event.getEventTime() - lastTimes.get(pointerId) >= minTimeDeltaMs;
	}

	private void handOn(MotionEvent event, int pointerIndex, int action) {
		int pointerId = event.getPointerId(pointerIndex);
		lastPositions.put(pointerId, new PointF(event.getX(pointerIndex), event.getY(pointerIndex)));
		lastTimes.put(pointerId, event.getEventTime());
		NativeGtfInputCalls.onTouchEvent(pointerId, action, event.getX(pointerIndex), event.getY(pointerIndex));
	}
}
