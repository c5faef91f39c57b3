/*
 * Base activity that builds a full-screen surface, starts the GTF runtime through GtfBridge, and
 * forwards key events, pause, resume and activity results. Subclasses supply the model path, extra
 * native libraries and speech settings through the abstract getters. onCreate starts the runtime
 * only when the startup config file exists under the model path. When speech is enabled and the
 * speech bridge initialises, that bridge's install directory becomes the relocation path for
 * native libraries. A native shutdown request finishes the activity, and onDestroy then ends the
 * whole process.
 */
package com.welnovik.gtf.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.Toast;

import com.welnovik.gtf.GtfBridge;
import com.welnovik.gtf.jni.callback.OnShutdownFromNativeListener;

import java.io.File;

/**
 * Class handling the functionality of Android Activity and more specifically the
 * - forwarding of input events
 * - initialization of the surface
 * - setting up the model path (either default or the one overriden)
 * - ...
 */
public abstract class GtfActivity extends Activity implements OnShutdownFromNativeListener {
	private final String LOG_TAG = "GtfActivity";
	/**
	 * Looked up as a file directly inside the directory returned by getModelPath.
	 */
	protected final String GTF_STARTUP_CFG = "gtfStartup.cfg";
	private SurfaceView surfaceView;
	private GtfBridge gtfBridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String startupConfigFile = getStartupConfigFile();
		String relocationLibraryPath = null;
		// An empty string means the config file was not found. In that case no surface or content
		// view is created and gtfBridge stays null, so key events fall back to the default
		// handling.
		if (!startupConfigFile.equals("")) {
			if (getSpeechEnabled()) {
				Log.d(LOG_TAG, "Initializing Speech Extension");
				if (SpeechExtensionBridge.getInstance().init(this, getTTSEngine())) {
					// The relocation path is set only when speech initialisation succeeds. On
					// failure a toast is shown and libraries load from the app's own library
					// directory.
					relocationLibraryPath = SpeechExtensionBridge.getInstance().GetInstallDir();
				} else {
					Log.w(LOG_TAG, "EB GUIDE Speech Extension not installed!");
					Toast.makeText(getApplicationContext(), "EB GUIDE Speech Extension not installed!",
							Toast.LENGTH_LONG).show();
				}
			}
			// The surface is created first so it exists when it is handed to the bridge after
			// native initialisation.
			initGtfSurface();

			gtfBridge = new GtfBridge(this);
			// The order is required: load libraries, initialise the native side with this activity
			// as shutdown listener, then attach the surface.
			gtfBridge.loadGtfLibs(getModelPath(), getAdditionalNativeLibs(), relocationLibraryPath);
			gtfBridge.initNativeGtf(getApplicationInfo(), startupConfigFile, this, relocationLibraryPath);
			gtfBridge.setGtfSurfaceView(surfaceView);

			setContentView(surfaceView);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process once the activity is destroyed, so loaded native libraries and
		// static singletons such as SpeechExtensionBridge start fresh on the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private void initGtfSurface() {
		surfaceView = new SurfaceView(this);
		surfaceView.bringToFront();
		// Places the surface above the window's other content. The holder keeps the screen on
		// while the surface is shown.
		surfaceView.setZOrderOnTop(true);
		surfaceView.getHolder().setKeepScreenOn(true);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// The null check covers the case where onCreate skipped setup. Events the bridge does not
		// consume go to the default activity handling.
		if (gtfBridge != null && gtfBridge.dispatchKeyEvent(keyEvent)) {
			return true;
		}
		return super.dispatchKeyEvent(keyEvent);
	}

	protected abstract String getModelPath();

	protected abstract String[] getAdditionalNativeLibs();

	protected abstract String getTTSEngine();

	protected abstract boolean getTTSInBackgroundEnabled();

	protected abstract boolean getSpeechEnabled();

	/**
	 * Provides the standard model path if getModelPath(); does not return a proper value
	 * 
	 * @return Path to a sdcard / directory or NULL (in case the directory could not be found)
	 */
	protected String getStandardModelPath() {
		// A null argument asks for the root of the app's external files directory, which can be
		// null when that storage is unavailable.
		File f = getExternalFilesDir(null);

		if (isExistingDirectory(f)) {
			return f.getAbsolutePath();
		}

		Log.e(LOG_TAG, "The default model path could not be found, please specify another directory!");
		return null;
	}

	/**
	 * Provides the absolute gtfStartup.cfg file path
	 * 
	 * @return path to the gtfStartup.cfg file or empty string
	 */
	public String getStartupConfigFile() {
		// For example, a model path of "/m" yields "/m/gtfStartup.cfg" when that file exists, and
		// "" otherwise.
		String modelPath = getModelPath();
		if (modelPath != null) {
			File f = new File(modelPath, GTF_STARTUP_CFG);
			if (f.exists()) {
				return f.getAbsolutePath();
			} else {
				Log.e(LOG_TAG, GTF_STARTUP_CFG + " file does not exist!");
			}
		}
		return "";
	}

	/**
	 * Checks if the passed File is an existing directory
	 * 
	 * @param f File which contains the file path
	 * @return false in case something is not matching or true in case the directory exists
	 */
	private boolean isExistingDirectory(File f) {
		return f != null && f.exists() && f.isDirectory();
	}

	@Override
	public void onNativeShutdown() {
		// Finishing leads to onDestroy, which then kills the process.
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The speech proxy pauses only when background speech is disabled. If speech was never
		// initialised, pause returns false without doing anything.
		if (!getTTSInBackgroundEnabled()) {
			SpeechExtensionBridge.getInstance().pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!getTTSInBackgroundEnabled()) {
			SpeechExtensionBridge.getInstance().resume();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Always forwarded; the speech bridge returns false when its class was never loaded.
		SpeechExtensionBridge.getInstance().handleActivityResult(requestCode, resultCode, data);
	}
}
