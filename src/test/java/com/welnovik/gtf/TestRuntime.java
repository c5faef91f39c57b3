/*
 * Test helpers built on Robolectric's ShadowLog. calls returns the messages logged under the
 * GtfAndroid tag, and writeStartupCfg creates the empty gtfStartup.cfg that the activity tests
 * need in the model path.
 */
package com.welnovik.gtf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What reached the native runtime's stand-in, and the start's gtfStartup.cfg.
 */
public final class TestRuntime {

	/**
	 * Only static helpers, so no instances.
	 */
	private TestRuntime() {
	}

	/** The lines that the runtime's stand-in logged, one for each call that reached it, oldest first. */
	public static List<String> calls() {
		return logged("GtfAndroid");
	}

	/** The lines logged under the given tag, oldest first. */
	public static List<String> logged(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Only the message is kept, so tests can compare plain strings.
			lines.add(item.msg);
		}
		return lines;
	}

	/** Puts a gtfStartup.cfg into the start's model path, the app's external files dir. */
	public static File writeStartupCfg() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		File cfg = new File(context.getExternalFilesDir(null), "gtfStartup.cfg");
		// The file only needs to exist. An existing file is left as it is, since the boolean
		// result is ignored, so repeated calls are harmless.
		cfg.createNewFile();
		return cfg;
	}
}
