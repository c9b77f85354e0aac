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
     * 1 when the pitch of the first info[0] samples lies between 250 and 1000 Hz, else 0. The
     * pitch is the first local maximum, from lag 1 up, of the normalised autocorrelation that
     * reaches 0.5.
     */
    @Implementation
    protected int findStrongHarmonics(short[] pcm, int[] info) {
        int count = info[0];
        int longestLag = SAMPLE_RATE / LOWEST_PITCH;
        double[] correlation = new double[longestLag + 2];
        for (int lag = 0; lag < correlation.length; lag++) {
            for (int i = 0; i + lag < count; i++) {
                correlation[lag] += (double) pcm[i] * pcm[i + lag];
            }
        }
        for (int lag = 1; lag <= longestLag; lag++) {
            if (correlation[lag] >= 0.5 * correlation[0] && correlation[lag] > correlation[lag - 1]
                    && correlation[lag] >= correlation[lag + 1]) {
                return lag >= SAMPLE_RATE / HIGHEST_PITCH ? 1 : 0;
            }
        }
        return 0;
    }
}
