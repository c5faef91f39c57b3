/*
 * Optionally connects to a separately installed speech package. It first checks that the package
 * exists, is signed with the same key as this app, and runs on a high enough API level. It then
 * loads one class from the package's code with a DexClassLoader, copies the app's and the
 * package's native libraries into one private directory, and calls methods of the loaded class by
 * reflection. A single lazily created instance holds the loaded class, the activity and the
 * install directory. init must succeed first: every later call returns false while the class is
 * unset. Errors are logged and reported as false rather than thrown.
 */
package com.welnovik.gtf.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class is responsible for accessing the EB GUIDE Speech Extension service 
 * if it is present. It uses dynamic class loading to load classes containing
 * Android related code only if the application has been enabled
 * to access those.
 * 
 * This class provides a singleton object. 
 * 
 * It contains methods which access the EB GUIDE Speech extension APIs.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SpeechExtensionBridge {
	
	private final static String TAG = "EB GUIDE Speech Extension";
	private static final String stfPackageName = "com.welnovik.gtf.speechext";			// This is the name of the package which contains the speech runtime extension
	private static final String stfClassName = "com.welnovik.gtf.speechext.GtfStfInitializer";			// This is the name of the initializer class
	private static final String INSTALL_DIR = "gtflibs";		// speech runtime libraries are copied here
	/**
	 * Compared with Build.VERSION.SDK_INT; lower API levels are refused before any package lookup.
	 */
	private static final int REQUIRED_API_LEVEL = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;		// minimum API level required for speech extension
	
	
	/**
	 * Created lazily by getInstance and kept for the lifetime of the process.
	 */
	private static SpeechExtensionBridge theInstance = null;	// single instance of the Singleton

	private ApplicationInfo appInfo = null;
	/**
	 * Set during step 2 of init and returned by GetInstallDir. It stays null if init fails before
	 * that step.
	 */
	String commonInstallDir = null;
	private Context context = null;
	private Activity activity = null;
	/**
	 * Set only when loadSpeechExtension succeeds. Every reflective call needs it, and most public
	 * methods return false while it is null.
	 */
	private Class<?> cls = null;

	// private constructor - this is a singleton
	private SpeechExtensionBridge() {
	}

	// get (and construct if necessary) the singleton instance 
	static SpeechExtensionBridge getInstance() {
		// The first call creates the instance, and later calls return that same object.
		if (theInstance == null) {
			theInstance = new SpeechExtensionBridge();
		}
		
		return theInstance;
	}

	
	/**
	 * Initializes the speech extension 
	 * 
	 * @param activity the current activity 
	 * 
	 * @param ttsEngine the name of an engine from the list initialized with  initEngineList()
	 * The null value is also valid and is passed on as an empty string.
	 * 
	 * @return true if the speech extension is present and the call was successful.
	 * false if the speech extension is not present (or anything went wrong.)
	 *
	 **/
	boolean init(Activity activity, String ttsEngine) {
		Log.i(TAG,"SpeechExtensionBridge init called");
		
		// The application context is used for package manager queries. The activity is kept for
		// startSynthesizerProxy.
		context = activity.getApplicationContext();
		this.activity = activity;
		
		// STEP 1: try to load the speech extension.
		if (!loadSpeechExtension()) {
			// speech extension not present
			return false;
		}
		
		// STEP 2: copy the speech libraries to a writeable location
		// We create a single install directory which will contain the app and speech libraries 
		commonInstallDir = activity.getDir(INSTALL_DIR, Context.MODE_PRIVATE).getAbsolutePath();
		
		// add the app native libraries to the install directory
        File appLibDir = new File(activity.getApplicationInfo().nativeLibraryDir);
        // App libraries are copied first, then speech libraries into the same directory.
        // FileOutputStream overwrites existing files, so when both sets contain a file with the
        // same name, the speech package's copy is the one left in place.
        if (!copyFiles(appLibDir.listFiles(), commonInstallDir)) {
        	return false;
        }

        // add the speech native libraries to the install directory
        File speechLibDir = new File(getSpeechExtensionLibDir());
        if (!copyFiles(speechLibDir.listFiles(), commonInstallDir)) {
        	return false;
        }
		
		// STEP 3: load the libraries required for the communication with the speech runtime
		if (!loadLibraries()) {
			// Stops before the proxy start, so cls stays loaded but init reports failure.
			return false;
		}
		
		// STEP 4: connect to the speech runtime
		return startSynthesizerProxy(ttsEngine);
	}

	/**
	 * Get install dir where speech libraries were copied
	 */
	String GetInstallDir()
	{
		// Null until init reaches step 2. GtfActivity reads it only after init has returned true.
		return commonInstallDir;
	}
	

	// Try loading the speech extension package
	// return false if it is not installed or there is a problem with its content
	private boolean loadSpeechExtension() {
		Log.i(TAG,"SpeechExtensionBridge loadSpeechExtension called");
		
		boolean ret = true;
		
		// Context is null only when init was never called.
		if (context == null) {
			return false;
		}
		
		// no speech runtime support below API level 15 (ICE_CREAM_SANDWICH_MR1)
		int currentapiVersion = Build.VERSION.SDK_INT;
	    if (currentapiVersion  < REQUIRED_API_LEVEL) {
	    	Log.w(TAG,"Speech Extension not supported for Android level " + currentapiVersion);
			return false;
	    }
		
		// Check that the package is installed
		try {
			// A missing package throws NameNotFoundException, which the handler below turns into
			// false.
			appInfo = context.getPackageManager().getPackageInfo(stfPackageName, 0).applicationInfo;
			if (appInfo == null) {
				return false;		
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG,"Speech Extension not installed. Cannot find package " + " " + stfPackageName);
			return false;
		}
		
		// load code only from an extension signed with the same key as this app
		if (context.getPackageManager().checkSignatures(context.getPackageName(), stfPackageName)
				!= PackageManager.SIGNATURE_MATCH) {
			// Any signature result other than a match refuses the package, including the case
			// where the two signatures differ.
			Log.w(TAG,"Speech Extension not loaded. Package " + stfPackageName + " is not signed like this app");
			return false;
		}
		
		// classloader requires a writeable location 
		File optimizedDexOutputPath = context.getDir("outdex", Context.MODE_PRIVATE);
		
		String pkgPath = "";
		try {
			// add the speech extension package to the classpath
			pkgPath = context.getPackageManager().getPackageInfo(stfPackageName, 0).applicationInfo.sourceDir;

			// sourceDir is the package's installed archive. The library search path is the
			// package's own nativeLibraryDir. This app's class loader is the parent, so shared
			// framework types such as Activity resolve to the same classes on both sides.
			DexClassLoader cl = new DexClassLoader(pkgPath,
					optimizedDexOutputPath.getAbsolutePath(),
					appInfo.nativeLibraryDir, context.getClassLoader());
			
			// Load the class exposing the synthesizer proxy API 
			cls = cl.loadClass(stfClassName);

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot find package " + stfPackageName);
			ret = false;
		} catch (ClassNotFoundException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot find requred classes in package " + stfPackageName);
			ret = false;
		}  catch (Exception e) {
			// Any other failure, including one thrown while constructing the class loader, also
			// returns false and leaves cls null.
			Log.e(TAG,"SpeechExtensionBridge: Cannot connect to " + stfPackageName);
			ret = false;
		}
		
		return ret;
	}
	
	// get the directory containing the native libraries of the speech extension
	private String getSpeechExtensionLibDir() {
		Log.i(TAG,"SpeechExtensionBridge getLibDir called");
		
		String libDir = "";
		
		try {
			// Returns the empty string when the package cannot be found.
			libDir = context.getPackageManager().getPackageInfo(stfPackageName, 0).applicationInfo.nativeLibraryDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot access nativeLibraryDir for package " + stfPackageName);
		}
		return libDir;
	}

	// call loadLibraries in stfPackage
	// return false in case of error
	private boolean loadLibraries()
	{
		// name of the method called via reflection
		String methodName = "loadLibraries";	

		boolean ret = true;

		Log.i(TAG,"SpeechExtensionBridge loadLibraries called");
		try {
			// call the API in stfPackage
			Object obj = cls.newInstance();
			Method method = cls.getDeclaredMethod(methodName, String.class);
			method.invoke(obj, getSpeechExtensionLibDir());

		} catch (IllegalArgumentException e) {
			Log.e(TAG,"SpeechExtensionBridge: Illegal argument when calling  " + methodName);
			ret = false;
		} catch (InvocationTargetException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot invoke " + methodName);
			// Only this handler also prints the stack trace of the wrapped exception.
			e.printStackTrace();
			ret = false;
		} catch (SecurityException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot get method " + methodName);
			ret = false;
		} catch (NoSuchMethodException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (InstantiationException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (IllegalAccessException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		}

		return ret;
	}
	
	// call startSynthesizerProxy() in stfPackage
	// return false in case of error
	private boolean startSynthesizerProxy(String ttsEngine)
	{
		// name of the method called via reflection
		String methodName = "startSynthesizerProxy";	

		boolean ret = true;

		Log.i(TAG,"SpeechExtensionBridge startSynthesizerProxy called");
		try {
			// A null engine becomes "" so the reflected method always receives a non-null String.
			if (ttsEngine == null )
				ttsEngine = "";
			
			// call the API in stfPackage
			Object obj = cls.newInstance();
			// The lookup needs an exact (Activity, String) signature. The activity passed is the
			// one stored by init.
			Method method = cls.getDeclaredMethod(methodName, Activity.class, String.class );
			method.invoke(obj, activity, ttsEngine);

		} catch (IllegalArgumentException e) {
			Log.e(TAG,"SpeechExtensionBridge: Illegal argument when calling  " + methodName);
			ret = false;
		} catch (InvocationTargetException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot invoke " + methodName);
			ret = false;
		} catch (SecurityException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot get method " + methodName);
			ret = false;
		} catch (NoSuchMethodException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (InstantiationException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (IllegalAccessException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		}

		return ret;
	}

	/**
	 * Call initEngineList to start and initialize the list of available TTS engines.
	 * 
	 * @param ownerActivity  	calling Activity
	 * 
	 * @return false in case any exception occurs during the method call or the speech extension was not loaded
	 */
	boolean initEngineList(Activity ownerActivity)
	{
		// Without a loaded class, returns false before any reflection.
		if ( cls == null )
			return false;

		// name of the method called via reflection
		String methodName = "initEngineList";	

		boolean ret = true;

		Log.i(TAG,"SpeechExtensionBridge initEngineList called");
		try {

			// call the API in stfPackage
			Object obj = cls.newInstance();
			Method method = cls.getDeclaredMethod(methodName, Activity.class );
			method.invoke(obj, ownerActivity);

		} catch (IllegalArgumentException e) {
			Log.e(TAG,"SpeechExtensionBridge: Illegal argument when calling  " + methodName);
			ret = false;
		} catch (InvocationTargetException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot invoke " + methodName);
			ret = false;
		} catch (SecurityException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot get method " + methodName);
			ret = false;
		} catch (NoSuchMethodException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (InstantiationException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (IllegalAccessException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		}

		return ret;
	}

	// call handleActivityResult in stfPackage
	// return false in case of error or if the speech extension was not loaded
	boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( cls == null )
			return false;

		// name of the method called via reflection
		String methodName = "handleActivityResult";	

		boolean ret = true;

		Log.i(TAG,"SpeechExtensionBridge handleActivityResult called");
		try {

			// call the API in stfPackage
			Object obj = cls.newInstance();
			// The lookup uses Integer, Integer, Intent as parameter types, and the int arguments
			// are autoboxed when invoked.
			Method method = cls.getDeclaredMethod(methodName, Integer.class, Integer.class, Intent.class);
			method.invoke(obj, requestCode, resultCode, data);

		} catch (IllegalArgumentException e) {
			Log.e(TAG,"SpeechExtensionBridge: Illegal argument when calling  " + methodName);
			ret = false;
		} catch (InvocationTargetException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot invoke " + methodName);
			ret = false;
		} catch (SecurityException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot get method " + methodName);
			ret = false;
		} catch (NoSuchMethodException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (InstantiationException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (IllegalAccessException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		}

		return ret;
	}
	


	/**
	 * Pauses the synthesizer proxy of the speech extension
	 * 
	 * This method should be called from the activity method  onPause()
	 * 
	 * @return false on any exception during the method call or the speech extension was not loaded
	 */
	boolean pause( )
	{
		// Returns false without reflection when the speech class was never loaded.
		if ( cls == null )
			return false;
		
		// name of the method called via reflection
		String methodName = "pauseSynthesizerProxy";	

		boolean ret = true;

		Log.i(TAG,"SpeechExtensionBridge pauseSynthesizerProxy called");
		try {

			// call the API in stfPackage
			Object obj = cls.newInstance();
			// Looked up and invoked with no parameters.
			Method method = cls.getDeclaredMethod(methodName);
			method.invoke(obj);

		} catch (IllegalArgumentException e) {
			Log.e(TAG,"SpeechExtensionBridge: Illegal argument when calling  " + methodName);
			ret = false;
		} catch (InvocationTargetException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot invoke " + methodName);
			ret = false;
		} catch (SecurityException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot get method " + methodName);
			ret = false;
		} catch (NoSuchMethodException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (InstantiationException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (IllegalAccessException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		}

		return ret;
	}

	/**
	 * Resumes the synthesizer proxy of the speech extension
	 * 
	 * This method should be called from the activity method onResume()
	 * 
	 * @return false on any exception during the method call or the speech extension was not loaded
	 */
	boolean resume( )
	{
		// Returns false without reflection when the speech class was never loaded.
		if ( cls == null )
			return false;

		// name of the method called via reflection
		String methodName = "resumeSynthesizerProxy";	

		boolean ret = true;

		Log.i(TAG,"SpeechExtensionBridge resumeSynthesizerProxy called");
		try {

			// call the API in stfPackage
			Object obj = cls.newInstance();
			// Looked up and invoked with no parameters, like pause.
			Method method = cls.getDeclaredMethod(methodName);
			method.invoke(obj);

		} catch (IllegalArgumentException e) {
			Log.e(TAG,"SpeechExtensionBridge: Illegal argument when calling  " + methodName);
			ret = false;
		} catch (InvocationTargetException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot invoke " + methodName);
			ret = false;
		} catch (SecurityException e) {
			Log.e(TAG,"SpeechExtensionBridge: Cannot get method " + methodName);
			ret = false;
		} catch (NoSuchMethodException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (InstantiationException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		} catch (IllegalAccessException e) {
			Log.e(TAG,"SpeechExtensionBridge: No such method " + methodName);
			ret = false;
		}

		return ret;
	}
	

	// Copy file from src to dst
	private boolean copyFile(String srcName, String dstName) {
		Log.d(TAG, "---------------------  Installing file " + srcName + " -> " + dstName);
		
		boolean ret = true;
		
		File src = new File(srcName);
		File dst = new File(dstName);
		dst.setReadable(true);
		
		// Try-with-resources closes both streams even when copying fails. FileOutputStream creates
		// the destination or truncates an existing one.
		try (InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst)) {

			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of file, which ends the loop. A 2500-byte file is written as
			// 1024, 1024 and 452 bytes.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			
		} catch (FileNotFoundException e) {
			// A missing source or an unwritable destination returns false.
			ret = false;
		} catch (IOException e) {
			ret = false;
		}
		
		return ret;
	}

	// copy files in fList to directory destination 
	// return false if a file could not be copied
	private boolean copyFiles(File[] fList, String destination) {

		File file;
		String dst;
		
		// Subdirectories are skipped. The first failed copy returns false at once, and files
		// copied earlier stay in the destination.
		for (int i = 0; i < fList.length; i++) { 
			file = fList[i];
			if (file.isFile()) {
				// Only the file name is kept, so "/x/libz.so" becomes destination + "/libz.so".
				dst = destination + File.separatorChar + file.getName(); 
				Log.d(TAG, "Installing files " + file.getAbsolutePath() + " -> " + dst);
				if (!copyFile(file.getAbsolutePath(), dst)) {
					return false;
				}
			}
		}
		return true;
	}

}
