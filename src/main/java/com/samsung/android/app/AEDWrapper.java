/*
 * Hands out one shared AED. Only the first call loads the native library and creates the instance,
 * and synchronized keeps concurrent first calls from creating two.
 */
package com.samsung.android.app;

import android.util.Log;

public class AEDWrapper{
	private static AED uniqueInstance = null;
	private AEDWrapper() { }
	
	public static synchronized AED getInstance() {
		if(uniqueInstance == null) {
			Log.e("AEDWrapper", "getInstance() : make new AED");
			AED.init();
			uniqueInstance = new AED();
		} else {
			Log.e("AEDWrapper", "getInstance() : get existed AED");
		}
		return uniqueInstance;
	}
}
