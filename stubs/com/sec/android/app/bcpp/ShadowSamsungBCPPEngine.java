/*
 * Stand-in for the native libSamsungBCPP sound library, as a Robolectric shadow of
 * SamsungBCPPEngine (listed in robolectric.properties, which also turns its System.loadLibrary
 * into a no-op). It works on 16 kHz mono samples.
 */
package com.sec.android.app.bcpp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SamsungBCPPEngine.class)
public class ShadowSamsungBCPPEngine {
    private static final int SAMPLE_RATE = 16000;
    private static final int LOWEST_PITCH = 250;
    private static final int HIGHEST_PITCH = 1000;

    /** 20·log10 of the RMS of the first count samples; 0 for silence. */
    public static int level(short[] samples, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (double) samples[i] * samples[i];
        }
        double rms = Math.sqrt(sum / count);
        return rms < 1 ? 0 : (int) Math.round(20 * Math.log10(rms));
    }

    /** The level of the first info[0] samples. */
    @Implementation
    protected int computeRMSEnergy(short[] input, int[] info) {
        return level(input, info[0]);
    }

    /**
     * 1 when the normalised autocorrelation of the first info[0] samples reaches 0.5 at a lag
     * that gives a pitch of 250 to 1000 Hz, else 0.
     */
    @Implementation
    protected int findStrongHarmonics(short[] pcm, int[] info) {
        int count = info[0];
        double energy = 0;
        for (int i = 0; i < count; i++) {
            energy += (double) pcm[i] * pcm[i];
        }
        if (energy == 0) {
            return 0;
        }
        for (int lag = SAMPLE_RATE / HIGHEST_PITCH; lag <= SAMPLE_RATE / LOWEST_PITCH; lag++) {
            double sum = 0;
            for (int i = 0; i + lag < count; i++) {
                sum += (double) pcm[i] * pcm[i + lag];
            }
            if (sum / energy >= 0.5) {
                return 1;
            }
        }
        return 0;
    }
}
