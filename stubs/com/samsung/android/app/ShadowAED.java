/*
 * Stand-in for the native libaed sound-event library, as a Robolectric shadow of AED (listed in
 * robolectric.properties, which also turns its System.loadLibrary into a no-op). The sound models
 * belong to the phone maker and are not shipped, so a block counts as a sound event by its level.
 */
package com.samsung.android.app;

import android.content.res.AssetManager;

import com.sec.android.app.bcpp.ShadowSamsungBCPPEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

@Implements(AED.class)
public class ShadowAED {
    private static final int EVENT_LEVEL = 46;

    /** 0 when the model asset opens, else -1. */
    @Implementation
    protected int AedInit(AssetManager assetManager, String signatureFile, int samplingFreq) {
        try {
            assetManager.open(signatureFile).close();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Writes the block's level to result[0] and 0 to errorFlag[0]; 1 (an event) from level 46 up. */
    @Implementation
    protected int AedExe(short[] samples, int frameSignLength, int[] result, int[] errorFlag) {
        result[0] = ShadowSamsungBCPPEngine.level(samples, samples.length);
        errorFlag[0] = 0;
        return result[0] >= EVENT_LEVEL ? 1 : 0;
    }
}
