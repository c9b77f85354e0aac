/*
 * Stand-in for the phone maker's cover state: taken from the device's cover when it is made.
 * getSwitchState is true while the cover is open.
 */
package com.samsung.android.sdk.cover;

public class ScoverState {
    private final boolean mSwitchState = ScoverManager.sCoverOpen;

    public boolean getSwitchState() {
        return mSwitchState;
    }
}
