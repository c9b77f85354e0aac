/*
 * Lazily builds one shared SamsungBCPPEngine and loads its native library just before the first
 * instance is made.
 */
package com.sec.android.app.bcpp;

public class SamsungBCPPEngineWrapper {
    private static SamsungBCPPEngine uniqueInstance = null;

    private SamsungBCPPEngineWrapper() {
    }

    /**
     * Synchronized so that concurrent first calls load the library and create the engine only
     * once.
     */
    public static synchronized SamsungBCPPEngine getInstance() {
        if (uniqueInstance == null) {
            // Load Samsung library
            SamsungBCPPEngine.init();
            uniqueInstance = new SamsungBCPPEngine();
        }
        return uniqueInstance;
    }
}
