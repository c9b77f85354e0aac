/*
 * Drives the alert popup under Robolectric: each test lets a real SoundDetectService raise the
 * alert, builds AlertPopup from the intent the service started, and checks vibration, torch
 * blinking, key handling, the one-minute timeout, level bars and the closed-cover layout. setUp
 * registers the personal-vibration provider, installs Microphone, opens the cover and reports
 * AlertPopup as the top task, so every test starts from the same host state. tearDown destroys any
 * alert a test left alive and reopens the cover, because the cover state lives in static
 * ScoverManager state that would otherwise carry into the next test.
 */
package com.samsung.android.app.sounddetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.CustomFrequencyManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.samsung.android.app.sounddetector.alert.AlertPopup;
import com.samsung.android.app.sounddetector.service.SoundDetectService;
import com.samsung.android.sdk.cover.ScoverManager;
import com.samsung.android.settings.personalvibration.PersonalVibrationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertPopupTest {
    private Application app;
    /**
     * Set by build(); it stays null in tests that never build an alert, which is why tearDown
     * checks it before touching alert.
     */
    private ActivityController<AlertPopup> controller;
    private AlertPopup alert;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before any alert is built, so queries to this authority made while the alert
        // starts resolve to a provider.
        Robolectric.setupContentProvider(PersonalVibrationProvider.class, PersonalVibrationProvider.AUTHORITY);
        Microphone.install();
        // Cover state is static; tests that close it rely on tearDown reopening it.
        ScoverManager.setCoverOpen(true);
        // Reports AlertPopup as the top activity of the only running task, so code that asks
        // ActivityManager which screen is in front sees the alert.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, AlertPopup.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(top));
    }

    @After
    public void tearDown() {
        // Only tears down an alert that was built and is still alive; tests that destroyed it
        // themselves are skipped here.
        if (controller != null && !alert.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ScoverManager.setCoverOpen(true);
    }

    /** Plays the host: the running service raises the alert, and the alert's activity is built from its intent. */
    private ActivityController<AlertPopup> build() {
        // The service's binder is registered for bindService before popUpAlert runs, so any
        // binding to SoundDetectService made while the alert is raised reaches this instance.
        SoundDetectService service = Robolectric.buildService(SoundDetectService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundDetectService.class), service.onBind(null));
        service.popUpAlert();
        // Builds the activity from the exact intent the service started, so its extras reach
        // onCreate; the activity is not created yet, which lets a test swap system services before
        // setup (see the torch test).
        controller = Robolectric.buildActivity(AlertPopup.class, shadowOf(app).getNextStartedActivity());
        alert = controller.get();
        return controller;
    }

    private void open() {
        // setup() runs create, start, postCreate, resume and visible, so the alert is on screen
        // when this returns.
        build().setup();
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private boolean broadcast(String action) {
        return MainActivityTest.broadcast(app, action);
    }

    @Test
    public void openVibratesStoredPatternAndStartsDetection() {
        // The stored pattern setting becomes SettingsTest.PATTERNS followed by 1, the vibrator
        // plays {0, 1000, 1000} with repeat index 0 so the cycle loops from its start, and
        // voice_wakeup_babycry is off while the alert is up.
        open();
        assertEquals(SettingsTest.PATTERNS + "1",
                Settings.System.getString(app.getContentResolver(), "sound_detector_vibration_pattern"));
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertTrue(java.util.Arrays.equals(new long[] {0, 1000, 1000}, shadowOf(vibrator()).getPattern()));
        assertEquals(0, shadowOf(vibrator()).getRepeat());
        assertEquals("off", shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getParameter("voice_wakeup_babycry"));
    }

    /** The host's power service: notes each torch command with the time it came. */
    static class Torch extends CustomFrequencyManager {
        final List<String> commands = new ArrayList<>();
        final List<Long> times = new ArrayList<>();

        /**
         * Records each command as "command value" with its uptime. From the third command on, the
         * caller parks in wait() until interrupted, which freezes the blinker so the lists stay
         * stable; wait() releases the monitor, which is what lets the test's synchronized block
         * run while the blinker is parked.
         */
        @Override
        public synchronized void sendCommandToSSRM(String command, String value) {
            commands.add(command + " " + value);
            times.add(SystemClock.uptimeMillis());
            while (commands.size() >= 3) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Test
    public void flashBlinksTwoSecondsApartUntilClosed() throws Exception {
        // The flash notification is turned on before the alert is created.
        Settings.System.putInt(app.getContentResolver(), "sound_detector_flash_noti", 1);
        Torch torch = new Torch();
        // The Torch is put into the alert's base context after build() but before setup(), so the
        // lookup under this service name during creation finds it.
        Shadow.<ShadowContextImpl>extract(build().get().getBaseContext())
                .setSystemService("CustomFrequencyManagerService", torch);
        controller.setup();
        // Blinking runs on another thread, so the test polls; the third command parks the blinker
        // inside Torch.
        DetectionTest.waitFor(() -> torch.commands.size() == 3);
        synchronized (torch) {
            assertEquals(java.util.Arrays.asList("CLOCK_SET_TORCH_LIGHT 1", "CLOCK_SET_TORCH_LIGHT 0",
                    "CLOCK_SET_TORCH_LIGHT 1"), torch.commands);
            // Expected order is on, off, on, with exactly 2000 ms of uptime between the first two
            // commands.
            assertEquals(2000, torch.times.get(1) - torch.times.get(0));
        }
        controller.pause().stop().destroy();
        // By the time the alert is destroyed, an ACTION_ASSISTIVE_OFF broadcast has been sent.
        assertTrue(broadcast("android.intent.action.ACTION_ASSISTIVE_OFF"));
    }

    @Test
    public void pauseButtonClosesAndOpensMainScreen() {
        open();
        // While resumed, the alert requests the HOME, POWER and APP_SWITCH system keys through
        // SoundDetectorKeyDispatcher; after pause the HOME request is gone.
        SoundDetectorKeyDispatcher keys = new SoundDetectorKeyDispatcher();
        assertTrue(keys.isSystemKeyEventRequested(KeyEvent.KEYCODE_HOME, alert.getComponentName()));
        assertTrue(keys.isSystemKeyEventRequested(KeyEvent.KEYCODE_POWER, alert.getComponentName()));
        assertTrue(keys.isSystemKeyEventRequested(KeyEvent.KEYCODE_APP_SWITCH, alert.getComponentName()));

        // The pause button finishes the alert, stops SoundDetectService, broadcasts the stop
        // action and starts an intent that resolves to MainActivity.
        alert.findViewById(R.id.alert_pause_btn).performClick();
        assertTrue(alert.isFinishing());
        assertEquals(SoundDetectService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(broadcast("com.samsung.settings.action.sound_detector.stop"));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(main, 0).activityInfo.name);

        controller.pause();
        assertFalse(keys.isSystemKeyEventRequested(KeyEvent.KEYCODE_HOME, alert.getComponentName()));
        controller.stop().destroy();
        // Vibration has ended once the alert is destroyed.
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void keysCloseTheAlertButRecentAppsDoesNot() {
        // Each closing key gets a freshly opened alert, because a finishing one cannot be reused;
        // onKeyDown must report the key as consumed.
        int[] closing = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_POWER,
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN};
        for (int key : closing) {
            open();
            assertTrue(alert.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(alert.isFinishing());
            controller.pause().stop().destroy();
        }
        open();
        // APP_SWITCH is not checked for being consumed, only that the alert stays open.
        alert.onKeyDown(KeyEvent.KEYCODE_APP_SWITCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH));
        assertFalse(alert.isFinishing());
    }

    @Test
    public void closesItselfAfterAMinute() throws Exception {
        open();
        // Real sleeps with no looper idling, so the timeout has to fire on wall-clock time: the
        // alert is still open at 59 s and must finish within a further 3 s (300 polls of 10 ms).
        Thread.sleep(59000);
        assertFalse(alert.isFinishing());
        for (int i = 0; i < 300 && !alert.isFinishing(); i++) {
            Thread.sleep(10);
        }
        assertTrue(alert.isFinishing());
    }

    @Test
    public void levelBroadcastsShowBars() {
        open();
        // Pairs of sound level and expected bar count: 20 shows one bar, 40 two, 50 three; only
        // bars 2 and 3 are checked here.
        int[][] levels = {{20, 1}, {40, 2}, {50, 3}};
        for (int[] level : levels) {
            app.sendBroadcast(new Intent("alert_visualization_baby_crying").putExtra("soundLevel", level[0]));
            // The receiver runs on the main looper, so it is idled before the views are read.
            ShadowLooper.idleMainLooper();
            assertEquals(level[1] >= 2, alert.findViewById(R.id.alert_detect_level_2).getVisibility() == View.VISIBLE);
            assertEquals(level[1] >= 3, alert.findViewById(R.id.alert_detect_level_3).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void closedCoverShowsCoverLayoutAndItsChangesCloseTheAlert() throws Exception {
        // With the cover closed before creation, the alert locks portrait, uses the cover layout
        // (no alert_pause_btn), puts a bitmap behind it and tints cover_color_bg with alpha 239.
        ScoverManager.setCoverOpen(false);
        open();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, alert.getRequestedOrientation());
        assertNull(alert.findViewById(R.id.alert_pause_btn));
        assertTrue(alert.findViewById(R.id.cover_main_bg).getBackground() instanceof BitmapDrawable);
        assertEquals(Color.argb(239, 8, 107, 119),
                ((ColorDrawable) alert.findViewById(R.id.cover_color_bg).getBackground()).getColor());
        // Opening the cover finishes the alert at once, broadcasts stop and starts the
        // sound-detector accessibility settings screen.
        ScoverManager.setCoverOpen(true);
        assertTrue(alert.isFinishing());
        assertTrue(broadcast("com.samsung.settings.action.sound_detector.stop"));
        assertEquals("android.settings.accessibility.SOUND_DETECTOR",
                shadowOf(app).getNextStartedActivity().getAction());
        controller.pause().stop().destroy();

        ScoverManager.setCoverOpen(false);
        // A stored cover colour keeps its RGB but gets alpha 239: rgb(1, 2, 3) becomes argb(239,
        // 1, 2, 3).
        Settings.System.putInt(app.getContentResolver(), "s_vew_cover_background_color", Color.rgb(1, 2, 3));
        open();
        assertEquals(Color.argb(239, 1, 2, 3),
                ((ColorDrawable) alert.findViewById(R.id.cover_color_bg).getBackground()).getColor());
        alert.findViewById(R.id.cover_alert_pause_btn).performClick();
        assertTrue(alert.isFinishing());
        assertEquals(SoundDetectService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.pause().stop().destroy();

        // Writes a 4x6 JPEG named cover_wallpaper.jpg into the files folder and stores only the
        // folder as the path, so the alert adds the file name itself; the height of 6 shows this
        // file was loaded.
        File folder = app.getFilesDir();
        Bitmap wallpaper = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(folder, "cover_wallpaper.jpg"))) {
            wallpaper.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Settings.System.putInt(app.getContentResolver(), "sview_color_wallpaper", 1);
        Settings.System.putString(app.getContentResolver(), "sview_bg_wallpaper_path", folder.getPath());
        open();
        assertEquals(6, ((BitmapDrawable) alert.findViewById(R.id.cover_main_bg).getBackground()).getBitmap().getHeight());
        controller.pause().stop().destroy();

        // With no wallpaper at the stored path, the alert still has a bitmap background and the
        // colour layer.
        Settings.System.putString(app.getContentResolver(), "sview_bg_wallpaper_path", folder.getPath() + "/none");
        open();
        assertTrue(((BitmapDrawable) alert.findViewById(R.id.cover_main_bg).getBackground()).getBitmap() != null);
        assertTrue(alert.findViewById(R.id.cover_color_bg).getBackground() instanceof ColorDrawable);
        controller.pause().stop().destroy();

        // Closing the cover on an alert opened with the cover open also finishes it, but starts no
        // other activity.
        ScoverManager.setCoverOpen(true);
        open();
        ScoverManager.setCoverOpen(false);
        assertTrue(alert.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
