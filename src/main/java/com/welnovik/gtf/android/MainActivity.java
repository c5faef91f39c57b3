/*
 * Answers GtfActivity's setup getters with fixed values: null for extra native libraries and for
 * the TTS engine, false for TTS in the background.
 */
package com.welnovik.gtf.android;

/**
 * The launcher activity: GTF with its model in the standard model path and speech enabled.
 */
public class MainActivity extends GtfActivity {

	@Override
	protected String getModelPath() {
		return getStandardModelPath();
	}

	@Override
	protected String[] getAdditionalNativeLibs() {
		return null;
	}

	@Override
	protected String getTTSEngine() {
		return null;
	}

	@Override
	protected boolean getTTSInBackgroundEnabled() {
		return false;
	}

	@Override
	protected boolean getSpeechEnabled() {
		return true;
	}
}
