/*
 * Static helpers that read device state. Two of them parse the secure accessibility setting, a
 * colon-separated list of flattened component names, either to find TalkBack or to collect every
 * enabled service. The third checks whether SoundDetectService appears among the running services.
 */
package com.samsung.android.app.sounddetector;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.samsung.android.app.sounddetector.service.SoundDetectService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class Utils {

    /**
     * Returns false for a null context or an empty setting. True needs an entry whose package is
     * TalkBack's and the whole setting text to contain the full TalkBack service name. For
     * example,
     * "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService"
     * meets both.
     */
    static boolean isTalkBackEnabled(Context context) {
        boolean enable = false;
        if (context != null) {
            String enabledServicesSetting = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            // The empty string yields no tokens, so the loop is skipped.
            if (enabledServicesSetting == null) {
                enabledServicesSetting = "";
            }

            final TextUtils.SimpleStringSplitter sStringColonSplitter = new TextUtils.SimpleStringSplitter(
                    ':');

            sStringColonSplitter.setString(enabledServicesSetting);

            while (sStringColonSplitter.hasNext()) {
                final String componentNameString = sStringColonSplitter.next();
                final ComponentName enabledService = ComponentName
                        .unflattenFromString(componentNameString);
                // unflattenFromString gives null for an entry without a '/', and such entries are
                // skipped.
                if (enabledService != null
                        && "com.google.android.marvin.talkback"
                        .equals(enabledService.getPackageName()) && enabledServicesSetting
                        .contains("com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService")) {
                    enable = true;
                    break;
                }
            }
        }
        return enable;
    }

    /**
     * Unlike isTalkBackEnabled, the context must be non-null. A missing setting returns an
     * immutable empty set, while otherwise a new HashSet is returned and duplicate entries
     * collapse to one.
     */
    static Set<ComponentName> getEnabledServicesFromSettings(Context context) {
        String enabledServicesSetting = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null) {
            return Collections.emptySet();
        }
        Set<ComponentName> enabledServices = new HashSet<ComponentName>();
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(
                ':');
        colonSplitter.setString(enabledServicesSetting);
        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            ComponentName enabledService = ComponentName
                    .unflattenFromString(componentNameString);
            if (enabledService != null) {
                enabledServices.add(enabledService);
            }
        }
        return enabledServices;
    }

    /**
     * Checks at most 256 running services and compares only the class name, not the package.
     */
    static boolean isSoundDetectServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(256);
        if (runningServices != null) {
            for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
                if (runningServiceInfo.service.getClassName().equals(
                        SoundDetectService.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

}
