/*
 * Stand-in for the phone maker's power service (getSystemService("CustomFrequencyManagerService")).
 * The torch it drives is part of the device, so each command sent to it is only logged.
 */
package android.os;

import android.util.Log;

public class CustomFrequencyManager {
    private static final String TAG = "CustomFrequencyManager";

    public void sendCommandToSSRM(String command, String value) {
        Log.i(TAG, command + " " + value);
    }
}
