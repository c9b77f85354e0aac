/*
 * Stand-in for the phone maker's window manager calls that let an activity receive system keys
 * (Home, Power, recent apps). It keeps the (key, component) pairs requested and answers from them.
 */
package com.samsung.android.view;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public interface IWindowManager {
    boolean requestSystemKeyEvent(int keyCode, ComponentName component, boolean request)
            throws RemoteException;

    boolean isSystemKeyEventRequested(int keyCode, ComponentName component) throws RemoteException;

    abstract class Stub implements IWindowManager {
        private static final IWindowManager sKeys = new IWindowManager() {
            private final Map<Integer, ComponentName> mRequested = new HashMap<Integer, ComponentName>();

            @Override
            public synchronized boolean requestSystemKeyEvent(int keyCode, ComponentName component,
                    boolean request) {
                if (request) {
                    mRequested.put(keyCode, component);
                } else if (component.equals(mRequested.get(keyCode))) {
                    mRequested.remove(keyCode);
                }
                return true;
            }

            @Override
            public synchronized boolean isSystemKeyEventRequested(int keyCode, ComponentName component) {
                return component.equals(mRequested.get(keyCode));
            }
        };

        public static IWindowManager asInterface(IBinder binder) {
            return sKeys;
        }
    }
}
