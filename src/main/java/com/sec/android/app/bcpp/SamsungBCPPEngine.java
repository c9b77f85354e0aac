package com.sec.android.app.bcpp;

import android.util.Log;

public class SamsungBCPPEngine {
    // Request RMS energy values from BCPP engine
    public native int computeRMSEnergy(short[] input, int[] output);

    // Request strong harmonic values from BCPP engine
    public native int findStrongHarmonics(short[] pcmdata, int[] alteredPCMData);

    // Request BCPP libraries to be loaded
    public static void init() {
        // Log.e is used even for the success messages here.
        try {
            Log.e("SamsungBCPPEngine", "Trying to load libSamsungBCPP.so");
            System.loadLibrary("SamsungBCPP");
            Log.e("SamsungBCPPEngine", "Loading libSamsungBCPP.so done");
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e("SamsungBCPPEngine", "WARNING: Could not load libSamsungBCPP.so");
        }
    }
}
