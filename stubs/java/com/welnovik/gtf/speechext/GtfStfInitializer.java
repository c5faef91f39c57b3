package com.welnovik.gtf.speechext;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the speech extension's initializer, which comes with the separately installed
 * speech extension package and can't be had here. On the test class path only; each method
 * just logs what it got.
 */
public class GtfStfInitializer {

	private static final String TAG = "GtfStfInitializer";

	public void loadLibraries(String libraryDir) {
		Log.i(TAG, "loadLibraries(" + libraryDir + ")");
	}

	public void startSynthesizerProxy(Activity activity, String ttsEngine) {
		Log.i(TAG, "startSynthesizerProxy(" + activity + ", " + ttsEngine + ")");
	}

	public void initEngineList(Activity activity) {
		Log.i(TAG, "initEngineList(" + activity + ")");
	}

	public void handleActivityResult(Integer requestCode, Integer resultCode, Intent data) {
		Log.i(TAG, "handleActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
	}

	public void pauseSynthesizerProxy() {
		Log.i(TAG, "pauseSynthesizerProxy()");
	}

	public void resumeSynthesizerProxy() {
		Log.i(TAG, "resumeSynthesizerProxy()");
	}
}
