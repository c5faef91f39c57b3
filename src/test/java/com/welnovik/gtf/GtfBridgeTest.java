/*
 * Tests GtfBridge directly on a plain Robolectric activity and reads the native calls that arrived
 * through TestRuntime.calls. It checks three things: calls with a missing argument reach nothing,
 * extra libraries are loaded from the model path, and which library directory
 * setClassForNativeCallsAndPaths receives.
 */
package com.welnovik.gtf;

import static com.welnovik.gtf.TestRuntime.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GtfBridgeTest {

	/**
	 * JUnit makes a new instance per test, so each test gets its own activity and bridge.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final GtfBridge bridge = new GtfBridge(activity);

	@Test
	public void refusesMissingArguments() {
		// Each of these calls has a null where the test expects a refusal, and together they must
		// log no call.
		bridge.loadGtfLibs(null, new String[] { "libMissing.so" }, "/missing");
		bridge.initNativeGtf(null, "/model/gtfStartup.cfg", null, null);
		bridge.initNativeGtf(activity.getApplicationInfo(), null, null, null);
		bridge.setGtfSurfaceView(null);

		assertTrue(calls().isEmpty());
	}

	@Test
	public void loadsAdditionalLibsFromModelPath() throws Exception {
		File modelDir = activity.getExternalFilesDir(null);
		// Copies the built libGtfAndroid.so under another name into the model dir, so that a real
		// library exists to load as an additional lib.
		Files.copy(new File(System.getProperty("java.library.path"), "libGtfAndroid.so").toPath(),
				new File(modelDir, "libGtfExtra.so").toPath());

		// The test passes as long as loading throws nothing.
		bridge.loadGtfLibs(modelDir.getAbsolutePath(), new String[] { "libGtfExtra.so" }, null);
	}

	@Test
	public void relocationPathReachesRuntimeInPlaceOfNativeLibraryDir() {
		ApplicationInfo appInfo = new ApplicationInfo();
		appInfo.nativeLibraryDir = "/app/lib";

		// Loading the libraries logs no call; only the two initNativeGtf calls show up in the
		// expected list.
		bridge.loadGtfLibs("/model", null, null);
		// A non-null last argument replaces appInfo.nativeLibraryDir as the library path. With
		// null, the next call falls back to /app/lib.
		bridge.initNativeGtf(appInfo, "/model/gtfStartup.cfg", null, "/relocated/lib");
		bridge.initNativeGtf(appInfo, "/model/gtfStartup.cfg", null, null);

		assertEquals(Arrays.asList(
				"setClassForNativeCallsAndPaths(com/welnovik/gtf/jni/GtfNativeBridge, /relocated/lib, /model/gtfStartup.cfg)",
				"setClassForNativeCallsAndPaths(com/welnovik/gtf/jni/GtfNativeBridge, /app/lib, /model/gtfStartup.cfg)"),
				calls());
	}
}
