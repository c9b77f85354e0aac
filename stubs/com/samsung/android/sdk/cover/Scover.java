/*
 * Stand-in for the phone maker's cover SDK entry point. The cover is a part of the device; this
 * stand-in has nothing to set up and leaves the cover to ScoverManager.
 */
package com.samsung.android.sdk.cover;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Scover {
    public void initialize(Context context) throws SsdkUnsupportedException {
    }
}
