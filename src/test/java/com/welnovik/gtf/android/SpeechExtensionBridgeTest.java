/*
 * Checks how a speech-enabled MainActivity finds and uses the package com.welnovik.gtf.speechext.
 * setUp gives the app a signing key, points its nativeLibraryDir at the built libGtfAndroid and
 * clears SpeechExtensionBridge's singleton; installExtension registers the package with
 * ShadowPackageManager. With a matching key the test expects libraries copied to gtflibs, the
 * runtime started from there and the extension's lines logged under GtfStfInitializer. A missing
 * or differently signed package gives one toast and a normal start.
 */
package com.welnovik.gtf.android;

import static com.welnovik.gtf.TestRuntime.calls;
import static com.welnovik.gtf.TestRuntime.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.welnovik.gtf.TestRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechExtensionBridgeTest {

	private static final String EXTENSION = "GtfStfInitializer";
	/**
	 * Only whether this equals the extension's signature matters; the 0b0b test shows a different
	 * one is refused.
	 */
	private static final Signature APP_KEY = new Signature("0a0a");

	/** With TTS in the background, speech goes on while the app is paused. */
	public static class BackgroundTtsActivity extends MainActivity {
		@Override
		protected boolean getTTSInBackgroundEnabled() {
			return true;
		}
	}

	private final Application application = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestRuntime.writeStartupCfg();
		// the folder that holds the built stand-in of libGtfAndroid
		application.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
		// Robolectric's package info for the app gets APP_KEY as its only signature, for the key
		// comparison.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
				.signatures = new Signature[] { APP_KEY };
		// a new process: the extension isn't loaded yet
		Field instance = SpeechExtensionBridge.class.getDeclaredField("theInstance");
		// theInstance is private, so setAccessible is needed before it can be set to null.
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Installs the speech extension package, as the device would, signed with the app's key. */
	private void installExtension() throws Exception {
		installExtension(APP_KEY);
	}

	private void installExtension(Signature key) throws Exception {
		// An empty libGtfSpeech.so is enough; the test only expects it copied into gtflibs.
		File libDir = application.getDir("speechext-lib", 0);
		new File(libDir, "libGtfSpeech.so").createNewFile();
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = "com.welnovik.gtf.speechext";
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageInfo.packageName;
		packageInfo.applicationInfo.nativeLibraryDir = libDir.getAbsolutePath();
		packageInfo.applicationInfo.sourceDir = new File(libDir, "base.apk").getAbsolutePath();
		packageInfo.signatures = new Signature[] { key };
		// After this, the package manager can find the extension by package name with its
		// signature.
		shadowOf(application.getPackageManager()).installPackage(packageInfo);
	}

	@Test
	public void installedExtensionRunsTheAppFromGtflibs() throws Exception {
		installExtension();
		// setupActivity runs the lifecycle up to resume, so the copying and the extension's start
		// have happened by the assertions.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		File gtflibs = activity.getDir("gtflibs", 0);
		assertTrue(new File(gtflibs, "libGtfAndroid.so").isFile());
		assertTrue(new File(gtflibs, "libGtfSpeech.so").isFile());
		// The runtime's library path is gtflibs, not the app's own nativeLibraryDir.
		assertTrue(calls().get(0).startsWith(
				"setClassForNativeCallsAndPaths(com/welnovik/gtf/jni/GtfNativeBridge, " + gtflibs.getAbsolutePath() + ", "));
		// The extension is expected to load its libraries from its own nativeLibraryDir, then
		// start the synthesizer proxy for this activity.
		assertEquals(Arrays.asList(
				"loadLibraries(" + application.getDir("speechext-lib", 0).getAbsolutePath() + ")",
				"startSynthesizerProxy(" + activity + ", )"), logged(EXTENSION).subList(0, 2));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void withoutExtensionToastSaysSoAndAppStarts() {
		// No extension installed, so a toast is expected and the runtime starts from the app's
		// nativeLibraryDir.
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(calls().get(0).startsWith("setClassForNativeCallsAndPaths(com/welnovik/gtf/jni/GtfNativeBridge, "
				+ application.getApplicationInfo().nativeLibraryDir + ", "));
		assertFalse(activity.isFinishing());
		// With no extension loaded, initEngineList gives false rather than throwing.
		assertFalse(SpeechExtensionBridge.getInstance().initEngineList(activity));
	}

	@Test
	public void extensionSignedWithAnotherKeyIsNotLoaded() throws Exception {
		// A package whose key differs from APP_KEY is treated like a missing one: a toast, and
		// nothing logged by the extension.
		installExtension(new Signature("0b0b"));
		Robolectric.setupActivity(MainActivity.class);

		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(logged(EXTENSION).isEmpty());
	}

	@Test
	public void speechFollowsTheApp() throws Exception {
		installExtension();
		// setup runs create through resume, so the synthesizer has already started before the
		// pause.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// A second activity, to show that initEngineList passes on the activity it is given.
		Activity owner = Robolectric.setupActivity(Activity.class);

		// The lifecycle's pause and resume are each expected to produce one extension line, in
		// that order.
		controller.pause().resume();
		// Request code 7 and RESULT_OK, which is -1, reach the extension unchanged, with null
		// data.
		controller.get().onActivityResult(7, Activity.RESULT_OK, null);
		SpeechExtensionBridge.getInstance().initEngineList(owner);

		List<String> lines = logged(EXTENSION);
		assertEquals(Arrays.asList("pauseSynthesizerProxy()", "resumeSynthesizerProxy()",
				"handleActivityResult(7, -1, null)", "initEngineList(" + owner + ")"),
				lines.subList(lines.size() - 4, lines.size()));
	}

	@Test
	public void ttsInBackgroundGoesOnWhilePaused() throws Exception {
		installExtension();
		ActivityController<BackgroundTtsActivity> controller =
				Robolectric.buildActivity(BackgroundTtsActivity.class).setup();
		// Counts the lines after startup, so only lines from the pause and resume would change the
		// count.
		int before = logged(EXTENSION).size();

		controller.pause().resume();

		// With TTS in the background, pause and resume log nothing to the extension.
		assertEquals(before, logged(EXTENSION).size());
	}
}
