/*
 * Starts MainActivity under Robolectric and checks what reaches the native runtime through the
 * lines TestRuntime.calls reads back. It covers the startup call with the library directory and
 * gtfStartup.cfg, then forwarded keys, touches, surface changes and layout status, and what the
 * static GtfNativeBridge calls do to the activity. A started activity always logs the startup call
 * first, so the input tests compare only calls().subList(1, ...).
 */
package com.welnovik.gtf.android;

import static com.welnovik.gtf.TestRuntime.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.welnovik.gtf.TestRuntime;
import com.welnovik.gtf.jni.GtfNativeBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GtfActivityTest {

	/**
	 * Writing the cfg first is what makes the activity start the runtime; without it, calls()
	 * stays empty.
	 */
	private MainActivity start() throws Exception {
		TestRuntime.writeStartupCfg();
		return Robolectric.setupActivity(MainActivity.class);
	}

	private static SurfaceView surfaceOf(MainActivity activity) {
		// The GTF SurfaceView is expected as the first child of the content view.
		return (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startsWithStartupCfg() throws Exception {
		// The expected single call carries the app's nativeLibraryDir and the cfg's absolute path.
		File cfg = TestRuntime.writeStartupCfg();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(Arrays.asList("setClassForNativeCallsAndPaths(com/welnovik/gtf/jni/GtfNativeBridge, "
				+ activity.getApplicationInfo().nativeLibraryDir + ", " + cfg.getAbsolutePath() + ")"), calls());
		assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof SurfaceView);
	}

	@Test
	public void withoutStartupCfgNothingReachesRuntime() {
		// No cfg written: the model path is still the external files dir, but nothing may reach
		// the runtime, and the activity keeps running.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), activity.getStandardModelPath());
		assertTrue(calls().isEmpty());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withoutExternalFilesDirModelPathIsNull() throws Exception {
		// Replaces the external files directory with a plain file of the same name; the test then
		// expects a null model path and no native calls.
		File filesDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		filesDir.delete();
		filesDir.createNewFile();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertNull(activity.getStandardModelPath());
		assertTrue(calls().isEmpty());
	}

	@Test
	public void runtimeShutsActivityDown() throws Exception {
		MainActivity activity = start();

		// A static call with no activity argument; the test expects it to finish the activity
		// started above.
		GtfNativeBridge.shutdownActivityFromNative();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void keysReachRuntime() throws Exception {
		MainActivity activity = start();

		// 29, 21 and 4 are the Android key codes of A, DPAD_LEFT and BACK, and 97 is the character
		// 'a'.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		// The "ab" event is ACTION_MULTIPLE, so KeyInputManager drops it and no line is expected
		// for it.
		activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

		assertEquals(Arrays.asList("onKeyEvent(29, 97, true)", "onKeyEvent(29, 97, false)",
				"onKeyEvent(21, 0, true)", "onKeyEvent(4, 0, true)", "onKeyEvent(4, 0, false)"),
				calls().subList(1, calls().size()));
		// the back key is GTF's, and doesn't also close the activity
		assertFalse(activity.isFinishing());
	}

	@Test
	public void touchesReachRuntimeWithMovesThinnedByItsFilter() throws Exception {
		SurfaceView surface = surfaceOf(start());

		// MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; actions 0, 1
		// and 2 are down, up and move.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		// The filter is still 0/0, so a 1 px move at the same time passes.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 21, 0));
		// From here a move must be at least 10 px and 50 ms from the last forward, the (10,21)
		// move at time 0.
		GtfNativeBridge.setTouchFilterFromNative(10, 50);
		// Only 9 px away, so dropped.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 19, 21, 0));
		// 10 px away but only 40 ms later, so dropped.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 10, 31, 0));
		// hypot(6, 8) = 10 px and 100 ms, so handed on, and it becomes the new baseline.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 16, 29, 0));
		// Up actions skip the filter.
		surface.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 16, 29, 0));

		assertEquals(Arrays.asList("onTouchEvent(0, 0, 10.0, 20.0)", "onTouchEvent(0, 2, 10.0, 21.0)",
				"onTouchEvent(0, 2, 16.0, 29.0)", "onTouchEvent(0, 1, 16.0, 29.0)"), calls().subList(1, calls().size()));
	}

	@Test
	public void surfaceChangesReachRuntime() throws Exception {
		// Robolectric's fake holder has no Surface, which is why the expected lines show null.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceOf(start())).getFakeSurfaceHolder();

		holder.emitSurfaceChanged(0, 320, 480);
		holder.emitSurfaceChanged(0, 480, 320);
		// Each registered callback is told of the destruction directly; only one
		// onSurfaceDestroyed line is expected.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}

		assertEquals(Arrays.asList("onSurfaceChanged(null, 320, 480)", "onSurfaceChanged(null, 480, 320)",
				"onSurfaceDestroyed()"), calls().subList(1, calls().size()));
	}

	@Test
	public void runtimeShowsAndHidesKeyboardAndGetsLayoutStatus() throws Exception {
		MainActivity activity = start();
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		Rect frame = new Rect();
		// The frame is read before the keyboard changes, and the test expects the same size in
		// both status lines.
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		// Called on the main thread, so runOnUiThread runs the show at once and the assertion
		// below already sees it.
		GtfNativeBridge.setKeyboardVisibility(true);
		assertTrue(shadowOf(inputMethodManager).isSoftInputVisible());
		GtfNativeBridge.requestLayoutStatus();
		GtfNativeBridge.setKeyboardVisibility(false);
		assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());
		GtfNativeBridge.requestLayoutStatus();

		String size = frame.width() + ", " + frame.height();
		assertEquals(Arrays.asList("onLayoutStatus(" + size + ", true)", "onLayoutStatus(" + size + ", false)"),
				calls().subList(1, calls().size()));
	}
}
