/*
 * Connects an Android activity to the GTF native library. It loads the main shared library and any
 * extra libraries, starts the native side through the GtfNativeBridge singleton, and routes native
 * callbacks to the touch and layout managers it owns. Key events travel the other way, from the
 * activity into the key manager. Callers run loadGtfLibs before initNativeGtf, because native
 * initialisation calls into a library that must already be loaded. They then call
 * setGtfSurfaceView so the touch and lifecycle managers have a surface to work on.
 */
package com.welnovik.gtf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;

import com.welnovik.gtf.input.key.KeyInputManager;
import com.welnovik.gtf.input.touch.TouchInputManager;
import com.welnovik.gtf.jni.GtfNativeBridge;
import com.welnovik.gtf.jni.callback.OnLayoutCommandsFromNativeListener;
import com.welnovik.gtf.jni.callback.OnShutdownFromNativeListener;
import com.welnovik.gtf.jni.callback.OnTouchFilterValuesChangedFromNativeListener;
import com.welnovik.gtf.layout.LayoutManager;
import com.welnovik.gtf.lifecycle.LifecycleManager;

/**
 * The central GtfBridge.java class.
 */
public class GtfBridge {

	private final String LOG_TAG = "GtfBridge";
	private static final String LIB_NAME = "GtfAndroid";
	/**
	 * Shared with the touch and lifecycle managers. It stays null until setGtfSurfaceView receives
	 * a non-null surface.
	 */
	protected SurfaceView surfaceView;
	private KeyInputManager keyManager;
	private LayoutManager layoutManager;
	private LifecycleManager lifecycleManager;
	private TouchInputManager touchManager;

	/**
	 * Creates a GtfBridge object
	 * 
	 * @param activity Activity object to be used
	 */
	public GtfBridge(Activity activity) {
		// All four managers are created here, before any native callback can be registered, so the
		// listeners built in initGtfNativeBridgeCallbackListeners always reach an existing
		// manager. Only the layout manager receives the activity.
		keyManager = new KeyInputManager();
		layoutManager = new LayoutManager(activity);
		touchManager = new TouchInputManager();
		lifecycleManager = new LifecycleManager();
	}

	/**
	 * Loads the GTF libraries which have been shipped with the application
	 * 
	 * @param modelPath Path to the directory containing the GTF libraries (shipped with the application)
	 * @param additionalLibs Array containing the file names of additional GTF libraries to be loaded
	 * @param relocationLibraryPath Optional relocation path to load native library from
	 */
	public void loadGtfLibs(String modelPath, String[] additionalLibs, String relocationLibraryPath) {
		// A null model path returns before anything is loaded, including the main library, not
		// only the additional ones.
		if (modelPath == null) {
			Log.e(LOG_TAG, "The model path is not a valid String!");
			return;
		}
		// The main library loads first, from the relocation path or the app's library directory.
		// The additional libraries always load from modelPath, never from the relocation path.
		loadNativeLibs(relocationLibraryPath);
		loadAdditionalLibs(modelPath, additionalLibs);
	}

	/**
	 * Initializes the native GTF library in this application
	 * 
	 * @param appInfo Information about the running application which has to be provided
	 * @param startupCfgPath Path to the gtfStartup.cfg file used to launch GTF
	 * @param listener Listener to retrieve exit commands from GTF
	 * @param relocationLibraryPath Optional relocation path to load native library from
	 */
	public void initNativeGtf(ApplicationInfo appInfo, String startupCfgPath,
			OnShutdownFromNativeListener listener, String relocationLibraryPath) {
		if (appInfo == null) {
			Log.e(LOG_TAG, "Application info has to be provided!");
			return;
		}

		if (startupCfgPath == null) {
			Log.e(LOG_TAG, "The startup cfg path is not a valid String!");
			return;
		}

		if (listener == null) {
			Log.w(LOG_TAG, "You did not provide a OnNativeShutdownListener, is this intended?");
		}

		// The directory handed to native initialisation is the relocation path when one is set,
		// otherwise the app's nativeLibraryDir. It arrives in initGtfNativeBridge under the
		// parameter name modelPath.
		if (relocationLibraryPath == null) {
			initGtfNativeBridge(appInfo.nativeLibraryDir, startupCfgPath);
		} else {
			initGtfNativeBridge(relocationLibraryPath, startupCfgPath);
		}

		// Listeners are registered only after initJNI has run. A null shutdown listener is passed
		// on unchanged.
		initGtfNativeBridgeCallbackListeners(listener);
	}

	/**
	 * Sets the surfaceView of the application. This is needed for GTF to render its HMI components
	 * 
	 * @param surface SurfaceView to be used for the application
	 */
	public void setGtfSurfaceView(SurfaceView surface) {
		if (surface == null) {
			Log.w(LOG_TAG, "You need to provide a valid surfaceView!");
			return;
		}

		surfaceView = surface;
		// The same surface instance goes to both managers, so they always act on the surface
		// stored in the field.
		touchManager.setSurfaceView(surfaceView);
		lifecycleManager.setSurfaceView(surfaceView);
	}

	private void initGtfNativeBridge(String modelPath, String startupCfgPath) {
		GtfNativeBridge.getInstance().initJNI(modelPath, startupCfgPath);
	}

	private void initGtfNativeBridgeCallbackListeners(OnShutdownFromNativeListener onShutdownFromNativeListener) {
		// The anonymous listeners capture this bridge's managers and pass values through
		// untouched. For example, native values (10, 50) reach the touch manager as a minimum of
		// 10 pixels of movement and 50 ms between events.
		GtfNativeBridge.getInstance().initNativeCallbackListeners(new OnTouchFilterValuesChangedFromNativeListener() {

			@Override
			public void onTouchFilterValuesChanged(int minMovementPixel, int minTimeDeltaMs) {
				touchManager.setFilterValues(minMovementPixel, minTimeDeltaMs);
			}
		}, new OnLayoutCommandsFromNativeListener() {
			@Override
			public void setKeyboardVisibility(boolean keyboardVisible) {
				layoutManager.setKeyboardVisibility(keyboardVisible);
			}

			@Override
			public void requestLayoutStatus() {
				layoutManager.requestLayoutStatus();
			}
		}, onShutdownFromNativeListener);
	}

	private void loadNativeLibs(String relocationLibraryPath) {
		// With no relocation path, System.loadLibrary maps the name to libGtfAndroid.so in the
		// app's own library directory. Otherwise the full file path is built, so "/a/b" becomes
		// "/a/b/libGtfAndroid.so".
		if (relocationLibraryPath == null) {
			System.loadLibrary(LIB_NAME);
		} else {
			System.load(relocationLibraryPath + "/" + "lib" + LIB_NAME + ".so");
		}
	}

	private void loadAdditionalLibs(String modelPath, String[] additionalLibs) {
		// A null array means nothing extra is loaded. Each entry is appended to modelPath as
		// given, so it must be a complete file name such as "libx.so". A failing System.load
		// throws UnsatisfiedLinkError, which stops the remaining loads.
		if (additionalLibs != null) {
			for (String lib : additionalLibs) {
				System.load(modelPath + "/" + lib);
			}
		}
	}

	/**
	 * Call this method inside the method dispatchKeyEvent(KeyEvent keyEvent) to handle key's correctly in GTF
	 * 
	 * @param keyEvent Key event which has been passed by the Activity
	 * @return boolean indicating if the event has been handled or not
	 */
	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		// Returns the key manager's verdict directly: true tells the activity the event was
		// consumed.
		return keyManager.handleKeyEvent(keyEvent);
	}

}
