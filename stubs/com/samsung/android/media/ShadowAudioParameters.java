/*
 * Stand-in for the phone's audio parameters under Robolectric (listed in robolectric.properties).
 * The device takes a single "key=value" without the trailing ';' that Robolectric's own
 * AudioManager shadow insists on, so the ';' is added before the parameters are stored.
 */
package com.samsung.android.media;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowAudioParameters extends ShadowAudioManager {
    @Override
    @Implementation
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
