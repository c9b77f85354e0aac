/*
 * Asks the window manager, through its binder interface, to deliver or stop delivering a given
 * system key to a component, and queries whether such a request is in place. Each method looks up
 * the "window" service by name and turns a RemoteException into a logged false. A false result
 * therefore cannot tell a refusal or missing request from a failed call.
 */
package com.samsung.android.app.sounddetector;

import android.content.ComponentName;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.secutil.Log;

import com.samsung.android.view.IWindowManager;

public class SoundDetectorKeyDispatcher {

    private static final String WINDOW_SERVICE = "window";
    private static final String TAG = "SoundDetectorKeyDispatcher";

    /**
     * The enable flag is passed last to the window manager, after the component, unlike this
     * method's own parameter order.
     */
    public boolean requestSystemKeyEvent(int keyCode, boolean enable, ComponentName component) {
        IWindowManager windowManager = IWindowManager.Stub.asInterface(ServiceManager
                .getService(WINDOW_SERVICE));

        try {
            return windowManager.requestSystemKeyEvent(keyCode, component, enable);
        } catch (RemoteException e) {
            Log.secE(TAG, "requestSystemKeyEvent - " + e);
            return false;
        }
    }

    public boolean isSystemKeyEventRequested(int keyCode, ComponentName component) {
        IWindowManager windowManager = IWindowManager.Stub.asInterface(ServiceManager
                .getService(WINDOW_SERVICE));

        try {
            return windowManager.isSystemKeyEventRequested(keyCode, component);
        } catch (RemoteException e) {
            Log.secE(TAG, "isSystemKeyEventRequested - " + e);
            return false;
        }
    }

}
