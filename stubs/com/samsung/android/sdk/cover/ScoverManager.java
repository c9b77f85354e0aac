/*
 * Stand-in for the phone maker's cover manager. The cover is a part of the device: it is open
 * until the device reports otherwise through setCoverOpen, which tells every registered listener.
 */
package com.samsung.android.sdk.cover;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ScoverManager {
    static boolean sCoverOpen = true;
    private static final List<StateListener> sListeners = new ArrayList<StateListener>();

    public interface StateListener {
        void onCoverStateChanged(ScoverState state);
    }

    public ScoverManager(Context context) {
    }

    public ScoverState getCoverState() {
        return new ScoverState();
    }

    public void registerListener(StateListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public void unregisterListener(StateListener listener) {
        sListeners.remove(listener);
    }

    /** The device's own event: the cover was opened or closed. */
    public static void setCoverOpen(boolean open) {
        if (sCoverOpen == open) {
            return;
        }
        sCoverOpen = open;
        for (StateListener listener : new ArrayList<StateListener>(sListeners)) {
            listener.onCoverStateChanged(new ScoverState());
        }
    }
}
