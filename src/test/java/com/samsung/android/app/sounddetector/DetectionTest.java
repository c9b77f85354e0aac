/*
 * Exercises SoundDetectService and SoundRecognizer end to end: tests start the service the way the
 * main screen does, feed generated audio through Microphone, and check muting and audio focus,
 * level broadcasts, cry alerts with history and notification, and the stops caused by focus loss,
 * power saving and calls. Recognition runs on background threads, so outcomes are awaited with
 * waitFor, which polls in real time and idles the main looper between polls. One RunningTaskInfo
 * is installed in setUp and retargeted with setTop, so changing its top activity later changes
 * what ActivityManager reports without reinstalling the task list.
 */
package com.samsung.android.app.sounddetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import com.samsung.android.app.sounddetector.database.RecentAlertDB;
import com.samsung.android.app.sounddetector.database.RecentAlertDbOpenHelper;
import com.samsung.android.app.sounddetector.service.SoundDetectService;
import com.sec.android.app.SoundRecognizer.SoundRecognizer;
import com.sec.android.app.SoundRecognizer.SoundRecognizerListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    /**
     * Prefix for class names in this package; setTop and the alert assertion append relative names
     * to it.
     */
    static final String PACKAGE = "com.samsung.android.app.sounddetector.";
    private Application app;
    private Microphone microphone;
    /**
     * The same task object serves the whole test, so setTop only changes its top activity.
     */
    private ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
    private MainActivity main;
    private ServiceController<SoundDetectService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        microphone = Microphone.install();
        setTop("MainActivity");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(top));
    }

    private void setTop(String activity) {
        top.topActivity = new ComponentName(app, PACKAGE + activity);
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so posted
     * callbacks and broadcasts are delivered; it returns at once if the condition already holds
     * and fails through assertTrue if it never does.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps start on the main screen, then plays the host: builds the service it starts and binds it. */
    private SoundDetectService startFromMainScreen() {
        // The detector setting must be 1 before launch, or the start button is disabled (see
        // MainActivityTest).
        Settings.System.putInt(app.getContentResolver(), "sound_detector", 1);
        main = MainActivityTest.launch();
        // The service is built but not yet created, so its binder can be registered for
        // bindService before the click binds to it.
        controller = Robolectric.buildService(SoundDetectService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundDetectService.class), controller.get().onBind(null));
        main.findViewById(R.id.main_state_btn).performClick();
        // Creates the service from the intent the click started and delivers a start command with
        // id 1.
        controller.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return controller.get();
    }

    /** Lets the recogniser's 700 ms start run and waits until it opens the microphone. */
    private AudioRecord recording(int recorders) throws InterruptedException {
        // Advances the main looper 700 ms so the delayed start runs, then waits for the recorder
        // count, which totals every recorder opened in the test, so a restart passes 2 and so on.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        waitFor(() -> microphone.records.size() == recorders);
        return microphone.last();
    }

    /**
     * Keeps send order, so callers can index the newest matches by position.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Matches whole messages logged under the SoundDetectService tag.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("SoundDetectService").stream().anyMatch(log -> log.msg.equals(message));
    }

    /**
     * Returns -1 when the setting was never written.
     */
    private int setting(String name) {
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void serviceStartMutesAndListensAndStopUndoesIt() throws Exception {
        // Starting sets all_sound_off to 1 and sends a mute=1 broadcast to all users, takes audio
        // focus, listens to call state and records; start id 2 plus destroy reverse each step, and
        // the recorder is polled until it is uninitialised.
        Settings.System.putInt(app.getContentResolver(), "all_sound_off", 0);
        SoundDetectService service = startFromMainScreen();
        assertEquals(1, setting("all_sound_off"));
        List<Intent> mutes = shadowOf(app).getBroadcastIntentsForUser(UserHandle.ALL);
        assertEquals(1, mutes.get(0).getIntExtra("mute", -1));
        assertNotNull(audio().getLastAudioFocusRequest());
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, shadowOf(telephony).getEventFlags());
        AudioRecord record = recording(1);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());

        controller.startCommand(0, 2);
        controller.destroy();
        assertEquals(0, setting("all_sound_off"));
        mutes = shadowOf(app).getBroadcastIntentsForUser(UserHandle.ALL);
        assertEquals(0, mutes.get(mutes.size() - 1).getIntExtra("mute", -1));
        assertNotNull(audio().getLastAbandonedAudioFocusListener());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
        waitFor(() -> record.getState() == AudioRecord.STATE_UNINITIALIZED);
    }

    @Test
    public void soundLevelsReachMainScreenAsBars() throws Exception {
        startFromMainScreen();
        recording(1);
        // Noise at 30, 40 and 60 gives one, two and three bars on the main screen, and the
        // broadcast soundLevel must match the fed level within 1.
        int[][] levels = {{30, 1}, {40, 2}, {60, 3}};
        for (int[] level : levels) {
            // Counting first lets the wait detect exactly one new broadcast per feed.
            int before = broadcasts("visualization_detecting").size();
            microphone.feed(Microphone.noise(level[0]));
            waitFor(() -> broadcasts("visualization_detecting").size() == before + 1);
            assertEquals(level[0], broadcasts("visualization_detecting").get(before).getIntExtra("soundLevel", 0), 1);
            assertEquals(level[1] >= 2, main.findViewById(R.id.main_detect_level_2).getVisibility() == View.VISIBLE);
            assertEquals(level[1] >= 3, main.findViewById(R.id.main_detect_level_3).getVisibility() == View.VISIBLE);
        }
        // Plain noise never starts the alert.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Feeds the loud tone the recogniser counts as a cry, then waits for any outcome: an alert
     * level broadcast, a started activity or a released recorder, so tests expecting no alert
     * still return. Returns the started activity, or null.
     */
    private Intent cry() throws InterruptedException {
        microphone.feed(Microphone.tone(400, 8000));
        waitFor(() -> !broadcasts("alert_visualization_baby_crying").isEmpty()
                || shadowOf(app).peekNextStartedActivity() != null
                || microphone.last().getState() == AudioRecord.STATE_UNINITIALIZED);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void cryStoresHistoryAndOpensAlertAndNotification() throws Exception {
        startFromMainScreen();
        Settings.System.putString(app.getContentResolver(), "wmanager_connected", "1");
        recording(1);
        // Drops the MainActivity launch and earlier starts so cry() returns the alert intent.
        shadowOf(app).clearNextStartedActivities();
        Intent alert = cry();

        assertEquals(PACKAGE + "alert.AlertPopup", alert.getComponent().getClassName());
        RecentAlertDbOpenHelper history = new RecentAlertDbOpenHelper(app);
        // One history row: sound type 1, today's date as yyyy-MM-dd and a two-digit hour and
        // minute.
        assertEquals(1, history.getRecentAlertCount());
        RecentAlertDB row = history.getAlert(history.getOldRecentAlertId());
        assertEquals(1, row.getSoundType());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), row.getAlertDate());
        assertTrue(row.getAlertTime().matches("\\d\\d:\\d\\d"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 carries the app name, the baby-crying text and icon, and opens
        // sound-detector accessibility settings.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.baby_crying_detected), shadowOf(notification).getContentText());
        assertEquals(R.drawable.sound_detector_baby_noti, notification.icon);
        assertEquals("android.settings.accessibility.SOUND_DETECTOR",
                shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void historyKeepsTheNewestHundred() throws Exception {
        RecentAlertDbOpenHelper history = new RecentAlertDbOpenHelper(app);
        // Prefills 100 rows; after one more cry the count stays at 100 and the oldest id is gone.
        for (int i = 0; i < 100; i++) {
            history.addAlert(new RecentAlertDB(1, "10:00", "2020-01-01"));
        }
        int oldest = history.getOldRecentAlertId();
        startFromMainScreen();
        recording(1);
        cry();
        assertEquals(100, history.getRecentAlertCount());
        assertFalse(history.getAlertDataIndex().contains(oldest));
    }

    @Test
    public void interactionControlAndShownAlertChangeWhatACryDoes() throws Exception {
        startFromMainScreen();
        recording(1);
        // With access_control_enabled on, a cry starts no alert and stores no history; the noise
        // fed afterwards gives a level broadcast to wait on once the cry has been read.
        Settings.System.putInt(app.getContentResolver(), "access_control_enabled", 1);
        shadowOf(app).clearNextStartedActivities();
        microphone.feed(Microphone.tone(400, 8000));
        microphone.feed(Microphone.noise(30));
        waitFor(() -> !broadcasts("visualization_detecting").isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, new RecentAlertDbOpenHelper(app).getRecentAlertCount());

        // When the alert is already on top, a cry is reported as an alert level broadcast with
        // soundLevel above 70.
        setTop("alert.AlertPopup");
        microphone.feed(Microphone.tone(400, 8000));
        waitFor(() -> !broadcasts("alert_visualization_baby_crying").isEmpty());
        assertTrue(broadcasts("alert_visualization_baby_crying").get(0).getIntExtra("soundLevel", 0) > 70);
    }

    /**
     * Shared end state of a self-stop: detector setting 0, the settings and stop broadcasts sent,
     * and stopSelf called.
     */
    private void assertStopped(SoundDetectService service) {
        assertEquals(0, setting("sound_detector"));
        assertFalse(broadcasts("com.samsung.settings.action.sound_detector").isEmpty());
        assertFalse(broadcasts("stop_sounddetect_service").isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void audioFocusLossStopsDetection() throws Exception {
        SoundDetectService service = startFromMainScreen();
        // Calls the focus listener the service registered, as the framework would on a permanent
        // loss.
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(app.getString(R.string.stop_detecting_warning), ShadowToast.getTextOfLatestToast());
        assertStopped(service);
        // After the stop broadcast is delivered, the main screen's start button is disabled.
        ShadowLooper.idleMainLooper();
        assertFalse(main.findViewById(R.id.main_state_btn).isEnabled());
    }

    @Test
    public void ultraPowerSavingStopsDetectionWithoutToast() throws Exception {
        SoundDetectService service = startFromMainScreen();
        // An ultra power saving change stops detection like focus loss but shows no toast.
        app.sendBroadcast(new Intent("com.sec.android.intent.action.ULTRA_POWER_SAVING_MODE_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());
        assertStopped(service);
    }

    @Test
    public void callsPauseTheEngineAndVoiceWakeUpRestartsIt() throws Exception {
        startFromMainScreen();
        AudioRecord first = recording(1);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing releases the first recorder and idle opens a second one.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> first.getState() == AudioRecord.STATE_UNINITIALIZED);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        recording(2);

        // If the history screen becomes top during the call, returning to idle turns
        // voice_wakeup_babycry on instead of reopening a recorder.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        setTop("database.RecentAlertActivity");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("on", audio().getParameter("voice_wakeup_babycry"));

        // The VOICE_WAKEUP broadcast turns wake-up off and opens a third recorder.
        app.sendBroadcast(new Intent(PACKAGE + "VOICE_WAKEUP"));
        ShadowLooper.idleMainLooper();
        assertEquals("off", audio().getParameter("voice_wakeup_babycry"));
        recording(3);
    }

    @Test
    public void alertScreenKeepsEngineButLeavingStopsItHalfASecondLater() throws Exception {
        SoundDetectService service = startFromMainScreen();
        AudioRecord record = recording(1);
        // While AlertPopup is top, stopSoundDetect logs the top activity and keeps the engine
        // running with wake-up off, checked after a real second.
        setTop("alert.AlertPopup");
        service.stopSoundDetect();
        waitFor(() -> logged("Top Activity : " + PACKAGE + "alert.AlertPopup"));
        Thread.sleep(1000);
        assertFalse(logged("sound detect engine stop detect"));
        assertEquals("off", audio().getParameter("voice_wakeup_babycry"));

        // With another screen on top the recorder is still recording 300 ms after the call; only
        // later does wake-up turn on and the recorder get released.
        setTop("database.RecentAlertActivity");
        service.stopSoundDetect();
        Thread.sleep(300);
        assertEquals(AudioRecord.RECORDSTATE_RECORDING, record.getRecordingState());
        waitFor(() -> "on".equals(audio().getParameter("voice_wakeup_babycry")));
        waitFor(() -> record.getState() == AudioRecord.STATE_UNINITIALIZED);
    }

    /**
     * Written from the recogniser's thread and read by the test, so a copy-on-write list is used.
     */
    private final List<Integer> results = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * The listener ignores RMS values and records each result type in order.
     */
    private SoundRecognizer recognizer() {
        return new SoundRecognizer(app, new SoundRecognizerListener() {
            @Override
            public void onRMSValue(int rms) {
            }

            @Override
            public void onResults(int type, int[] info) {
                results.add(type);
            }
        }, 1);
    }

    @Test
    public void recogniserStartsLateRunsOneTaskAndCountsOnlyPitchedLoudSound() throws Exception {
        // A start stopped within 300 ms never runs: a second later the state is still READY.
        SoundRecognizer recognizer = recognizer();
        recognizer.startSoundDetect(1);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        recognizer.stopSoundDetect();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(SoundRecognizer.STATE_READY, recognizer.getState());

        // A fresh start stays READY at 699 ms and turns RUNNING at 700; starting again while
        // running opens no extra recorder, as the final count of 1 shows.
        recognizer.startSoundDetect(1);
        ShadowLooper.idleMainLooper(699, TimeUnit.MILLISECONDS);
        assertEquals(SoundRecognizer.STATE_READY, recognizer.getState());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(SoundRecognizer.STATE_RUNNING, recognizer.getState());
        recognizer.startSoundDetect(1);
        recording(1);

        // Noise and the short tone give type 0, the loud tone type 1; ending the input releases
        // the recorder.
        microphone.feed(Microphone.noise(60));
        microphone.feed(Microphone.tone(400, 100));
        microphone.feed(Microphone.tone(400, 8000));
        waitFor(() -> results.size() == 3);
        assertEquals(java.util.Arrays.asList(0, 0, 1), results);
        microphone.end();
        waitFor(() -> microphone.last().getState() == AudioRecord.STATE_UNINITIALIZED);
        assertEquals(1, microphone.records.size());
    }

    /** A recorder that the device fails to set up. */
    @Implements(AudioRecord.class)
    public static class UninitializedAudioRecord {
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = UninitializedAudioRecord.class)
    public void recorderThatFailsToInitialiseLeavesRecogniserReady() {
        // With a recorder that never initialises, the recogniser is READY once the 700 ms start
        // delay has passed.
        SoundRecognizer recognizer = recognizer();
        recognizer.startSoundDetect(1);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        assertEquals(SoundRecognizer.STATE_READY, recognizer.getState());
    }
}
