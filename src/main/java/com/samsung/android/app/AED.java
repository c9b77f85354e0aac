/*
 * Loads the native aed library and declares its two native entry points. AedInit takes assets, a
 * signature file and a sampling frequency. AedExe takes sample frames and writes into
 * caller-supplied result and error arrays.
 */
package com.samsung.android.app;

import android.content.res.AssetManager;
import android.util.Log;

public class AED {
	public static void init() {
		try {
			Log.e("AED", "Trying to load libaed.so");
			System.loadLibrary("aed");
			Log.e("AED", "Loading libaed.so");
	        } catch (Exception | UnsatisfiedLinkError e) {
			Log.e("AED", "WARNING: Could not load libaed.so");
	        }
	}
	
	public native int AedInit(AssetManager assetManager, String signature_file, int sampling_freq);
	public native int AedExe(short[] sample_data, int frame_sign_length, int[] pi2a_result, int[] aed_error_flag);
	
}
