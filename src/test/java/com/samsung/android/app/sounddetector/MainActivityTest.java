/*
 * Checks MainActivity's screens and controls under Robolectric: the launcher start, the action-bar
 * switch with its refusals and disclaimer dialog, the start and pause buttons, level bars, the
 * options menu and how it follows the TALKBACK screen reader, and wake-up handling across pause
 * and resume. Tests set state through Settings and shadowed ActivityManager, AudioManager and
 * AccessibilityManager before launch, act on views, then read results from Settings, broadcasts,
 * started or stopped services and toasts. launch, shown, background and broadcast are static so
 * DetectionTest and AlertPopupTest reuse them.
 */
package com.samsung.android.app.sounddetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.view.View;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import com.samsung.android.app.sounddetector.service.SoundDetectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Launches with MAIN and LAUNCHER as the launcher would; setup() takes the activity to resumed
     * and visible.
     */
    static MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static boolean shown(MainActivity activity, int id) {
        // A missing view id makes this throw rather than return false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int background(MainActivity activity) {
        // The cast fails unless main_layout's background is a ColorDrawable.
        return ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor();
    }

    /**
     * True if any broadcast sent so far in the test had the action; order and count are ignored.
     */
    static boolean broadcast(Application app, String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launcherShowsIdleScreenWithSwitchOff() {
        setDetector(0);
        MainActivity activity = launch();

        // With the setting at 0 the start button is shown but disabled, pause is gone, the
        // description shows, the background is white and the switch is off.
        assertTrue(shown(activity, R.id.main_state_btn));
        assertFalse(activity.findViewById(R.id.main_state_btn).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.main_pause_btn).getVisibility());
        assertTrue(shown(activity, R.id.main_app_description));
        assertEquals(Color.WHITE, background(activity));
        assertFalse(actionBarSwitch(activity).isChecked());
    }

    @Test
    public void launcherStopsRunningService() {
        // A SoundDetectService reported running at launch is stopped and the stop action
        // broadcast.
        setRunning(true);
        hostService();

        launch();

        assertEquals(SoundDetectService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(broadcast(app, "com.samsung.settings.action.sound_detector.stop"));
    }

    /**
     * Flattened component name stored in enabled_accessibility_services to mark the TALKBACK
     * screen reader as enabled.
     */
    static final String TALKBACK =
            "com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService";

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    private void setDetector(int state) {
        Settings.System.putInt(app.getContentResolver(), "sound_detector", state);
    }

    private int detector() {
        return Settings.System.getInt(app.getContentResolver(), "sound_detector", -1);
    }

    private void setRunning(boolean running) {
        // Reports either one running SoundDetectService or none to code that checks whether the
        // service runs.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, SoundDetectService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(running ? Collections.singletonList(info)
                : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    /** Plays the host: builds the service that the app starts and hands its binder to bindService. */
    private SoundDetectService hostService() {
        // Creates the service and registers its binder before the app binds, so the binding finds
        // this instance.
        SoundDetectService service = Robolectric.buildService(SoundDetectService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundDetectService.class), service.onBind(null));
        return service;
    }

    private static Switch actionBarSwitch(MainActivity activity) {
        // The switch is the action bar's custom view.
        return (Switch) activity.getActionBar().getCustomView();
    }

    private static void idle() {
        // Delivers queued main-looper work such as broadcasts and settings-observer callbacks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refusalsTurnSwitchBackOffAndKeepStartIdle() {
        // One refusal cause per round: another app recording (mic warning), music playing, or
        // TALKBACK enabled (both the playing warning); all three are reset first so only one
        // applies.
        for (int refusal = 0; refusal < 3; refusal++) {
            setDetector(0);
            Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "");
            audio().setIsMusicActive(false);
            audio().setActiveRecordingConfigurations(
                    Collections.<android.media.AudioRecordingConfiguration>emptyList(), false);
            int warning = R.string.use_playing_warning;
            if (refusal == 0) {
                // One active recording owned by another package.
                audio().setActiveRecordingConfigurations(Collections.singletonList(
                        audio().createActiveRecordingConfiguration(1, 1, "other.app")), false);
                warning = R.string.use_mic_warning;
            } else if (refusal == 1) {
                audio().setIsMusicActive(true);
            } else {
                Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", TALKBACK);
            }
            MainActivity activity = launch();
            // Turning the switch on shows the warning, turns the switch back off, keeps the
            // setting 0 and opens no disclaimer.
            actionBarSwitch(activity).setChecked(true);
            assertEquals(app.getString(warning), ShadowToast.getTextOfLatestToast());
            assertFalse(actionBarSwitch(activity).isChecked());
            assertEquals(0, detector());
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

            // Even with the setting forced to 1, tapping start shows the same warning and starts
            // no service.
            setDetector(1);
            // Reset so the next check sees only the toast from the tap.
            ShadowToast.reset();
            activity.findViewById(R.id.main_state_btn).performClick();
            assertEquals(app.getString(warning), ShadowToast.getTextOfLatestToast());
            assertTrue(shown(activity, R.id.main_state_btn));
            assertEquals(null, shadowOf(app).peekNextStartedService());
        }
    }

    @Test
    public void switchOnAndOkInDisclaimerTurnsDetectorOn() {
        setDetector(0);
        MainActivity activity = launch();
        actionBarSwitch(activity).setChecked(true);
        // The disclaimer opens and nothing is saved until the positive button; ticking
        // never_show_dialog_again stores PREF_DO_NOT_SHOW_AGAIN as true.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, detector());
        ((CheckBox) dialog.findViewById(R.id.never_show_dialog_again)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, detector());
        assertTrue(broadcast(app, "com.samsung.settings.action.sound_detector"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(SoundDetectorEnabler.PREF_DO_NOT_SHOW_AGAIN, false));
        assertTrue(actionBarSwitch(activity).isChecked());
        assertTrue(activity.findViewById(R.id.main_state_btn).isEnabled());
    }

    @Test
    public void cancelOrBackInDisclaimerLeavesDetectorOff() {
        setDetector(0);
        MainActivity activity = launch();
        actionBarSwitch(activity).setChecked(true);
        // The negative button turns the switch back off; BACK dismisses the dialog with the same
        // result, and no detector broadcast is sent in either case.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(actionBarSwitch(activity).isChecked());

        actionBarSwitch(activity).setChecked(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertFalse(actionBarSwitch(activity).isChecked());
        assertEquals(0, detector());
        assertFalse(broadcast(app, "com.samsung.settings.action.sound_detector"));
    }

    @Test
    public void doNotShowAgainSkipsDisclaimer() {
        setDetector(0);
        // commit() writes synchronously, so launch already reads the flag.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(SoundDetectorEnabler.PREF_DO_NOT_SHOW_AGAIN, true).commit();
        MainActivity activity = launch();
        actionBarSwitch(activity).setChecked(true);

        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, detector());
        assertTrue(broadcast(app, "com.samsung.settings.action.sound_detector"));
    }

    @Test
    public void switchOffStopsRunningDetection() {
        setDetector(1);
        MainActivity activity = launch();
        // Marked running only after launch, because launch itself stops a running service; the
        // switch-off path then finds it and stops it.
        setRunning(true);
        actionBarSwitch(activity).setChecked(false);
        idle();

        assertEquals(0, detector());
        assertTrue(broadcast(app, "com.samsung.settings.action.sound_detector"));
        assertFalse(activity.findViewById(R.id.main_state_btn).isEnabled());
        assertTrue(shown(activity, R.id.main_state_btn));
        assertEquals(SoundDetectService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startButtonStartsAndBindsService() {
        setDetector(1);
        MainActivity activity = launch();
        hostService();
        // Start shows pause and the detecting text, background #005471 and the detect layout,
        // starts and binds the service once, broadcasts start and sets wake-up off.
        activity.findViewById(R.id.main_state_btn).performClick();
        idle();

        assertTrue(shown(activity, R.id.main_pause_btn));
        assertEquals(View.GONE, activity.findViewById(R.id.main_state_btn).getVisibility());
        assertEquals(app.getString(R.string.sound_detecting),
                ((TextView) activity.findViewById(R.id.main_sound_detecting)).getText().toString());
        assertEquals(Color.parseColor("#005471"), background(activity));
        assertTrue(shown(activity, R.id.main_detect_layout));
        assertEquals(SoundDetectService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(broadcast(app, "com.samsung.settings.action.sound_detector.start"));
        assertEquals("off", audio().getParameter("voice_wakeup_babycry"));
    }

    @Test
    public void pauseButtonStopsService() {
        setDetector(1);
        MainActivity activity = launch();
        hostService();
        activity.findViewById(R.id.main_state_btn).performClick();
        // Pause is tapped without idling, so the idle look, the stop and the broadcast happen
        // synchronously.
        activity.findViewById(R.id.main_pause_btn).performClick();

        assertTrue(shown(activity, R.id.main_state_btn));
        assertEquals(View.GONE, activity.findViewById(R.id.main_pause_btn).getVisibility());
        assertEquals(Color.WHITE, background(activity));
        assertEquals(SoundDetectService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(broadcast(app, "com.samsung.settings.action.sound_detector.stop"));
    }

    @Test
    public void levelBroadcastsShowBarsAndStopNoticeShowsIdle() {
        setDetector(1);
        MainActivity activity = launch();
        // Here all three bars are checked: 20 shows only bar 1, 40 bars 1 and 2, 50 all three.
        int[][] levels = {{20, 1}, {40, 2}, {50, 3}};
        for (int[] level : levels) {
            app.sendBroadcast(new Intent("visualization_detecting").putExtra("soundLevel", level[0]));
            idle();
            assertEquals(level[1] >= 1, shown(activity, R.id.main_detect_level_1));
            assertEquals(level[1] >= 2, shown(activity, R.id.main_detect_level_2));
            assertEquals(level[1] >= 3, shown(activity, R.id.main_detect_level_3));
        }
        // The stop notice restores the idle look with the start button disabled.
        app.sendBroadcast(new Intent("stop_sounddetect_service"));
        idle();
        assertTrue(shown(activity, R.id.main_state_btn));
        assertFalse(activity.findViewById(R.id.main_state_btn).isEnabled());
        assertEquals(Color.WHITE, background(activity));
    }

    /** Plays the framework: hands the activity a menu to fill. */
    private static Menu optionsMenu(MainActivity activity) {
        // The test fills a RoboMenu itself and keeps it, so later changes made by the activity
        // show in the same object.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void optionsMenuOpensRecentAlertsAndSettings() {
        MainActivity activity = launch();
        Menu menu = optionsMenu(activity);
        // Two items: item 0 opens RecentAlertActivity, item 1 opens SettingsActivity showing
        // SettingsPreferenceFragment.
        assertEquals(2, menu.size());

        shadowOf(activity).clickMenuItem(0);
        assertEquals("com.samsung.android.app.sounddetector.database.RecentAlertActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(1);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("com.samsung.android.app.sounddetector.setting.SettingsActivity",
                settings.getComponent().getClassName());
        assertEquals("com.samsung.android.app.sounddetector.setting.SettingsPreferenceFragment",
                settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
    }

    /** An installed accessibility service, as the framework lists it. */
    private static AccessibilityServiceInfo accessibilityService(ComponentName component) {
        // Only the package and class name are filled in, through the ResolveInfo's ServiceInfo.
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = component.getPackageName();
        resolveInfo.serviceInfo.name = component.getClassName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setResolveInfo(resolveInfo);
        return info;
    }

    @Test
    public void talkBackEmptiesMenuAndObserverFollowsIt() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", TALKBACK);
        MainActivity activity = launch();
        Menu menu = optionsMenu(activity);
        // With TALKBACK enabled at launch the menu is empty.
        assertEquals(0, menu.size());

        // The installed list holds TALKBACK and one other reader before the settings change is
        // observed.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setInstalledAccessibilityServiceList(java.util.Arrays.asList(
                        accessibilityService(ComponentName.unflattenFromString(TALKBACK)),
                        accessibilityService(new ComponentName("other.reader", "other.reader.ReaderService"))));

        // Clearing the setting refills the kept menu to two items once the looper delivers the
        // change; enabling accessibility and TALKBACK again empties it.
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", "");
        idle();
        assertEquals(2, menu.size());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services", TALKBACK);
        idle();
        assertEquals(0, menu.size());
    }

    @Test
    public void leavingAndReturningPausesAndResumesBoundDetection() throws Exception {
        setDetector(1);
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class,
                        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // AlertPopup is reported on top when start is tapped, so wake-up stays off.
        task.topActivity = new ComponentName(app, "com.samsung.android.app.sounddetector.alert.AlertPopup");
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        hostService();
        controller.get().findViewById(R.id.main_state_btn).performClick();
        idle();
        assertEquals("off", audio().getParameter("voice_wakeup_babycry"));

        // After pause the top becomes a launcher; within 1.5 s of real time, with no looper
        // idling, wake-up turns on, and resume turns it off again.
        controller.pause();
        task.topActivity = new ComponentName(app, "com.android.launcher.Launcher");
        Thread.sleep(1500);
        assertEquals("on", audio().getParameter("voice_wakeup_babycry"));

        controller.resume();
        assertEquals("off", audio().getParameter("voice_wakeup_babycry"));
    }
}
