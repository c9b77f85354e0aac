/*
 * Robolectric tests of the settings screen, opened the way the main screen's second menu item
 * does. setUp registers PersonalVibrationProvider so pattern URIs resolve to names such as Basic
 * call. open keeps the first fragment as a PreferenceFragment, click taps the list row that holds
 * the preference with a given key, and setting reads Settings.System. The tests cover closing with
 * up and back, the pattern picker's intent and result, the flash checkbox, and the intensity
 * dialog, which writes while the seek bar moves and restores the old value on cancel.
 */
package com.samsung.android.app.sounddetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;

import com.samsung.android.app.sounddetector.setting.SettingsActivity;
import com.samsung.android.settings.personalvibration.PersonalVibrationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Base of the vibration pattern URIs, followed by a pattern number. In these tests 1 resolves
     * to Basic call, 2 to Heartbeat and 3 to Ticktock.
     */
    static final String PATTERNS = "content://" + PersonalVibrationProvider.AUTHORITY + "/";
    private Application app;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before any screen opens, because pattern summaries are looked up through this
        // provider.
        Robolectric.setupContentProvider(PersonalVibrationProvider.class, PersonalVibrationProvider.AUTHORITY);
    }

    /** Opens the settings as the main screen's menu does. */
    private void open() {
        MainActivity main = MainActivityTest.launch();
        main.onCreateOptionsMenu(new RoboMenu(main));
        shadowOf(main).clickMenuItem(1);
        controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        activity = controller.get();
        // The screen's first fragment is taken to be its PreferenceFragment.
        fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    private void click(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so comparing them by
            // identity finds the row.
            if (fragment.findPreference(key) == list.getAdapter().getItem(i)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Lets dialogs and other posted work from the click finish before the test checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private String setting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    private CharSequence patternSummary() {
        return fragment.findPreference("vibration_patterns").getSummary();
    }

    @Test
    public void opensOnTheFragmentWithStoredPatternAndUpCloses() {
        open();
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Basic call", patternSummary());
        // With no stored pattern, opening the screen stores pattern 1.
        assertEquals(PATTERNS + "1", setting("sound_detector_vibration_pattern"));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        // A pattern stored before opening sets the summary, here Heartbeat.
        Settings.System.putString(app.getContentResolver(), "sound_detector_vibration_pattern", PATTERNS + "2");
        open();
        assertEquals("Heartbeat", patternSummary());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedPatternIsStoredAndCancelledPickKeepsIt() {
        open();
        click("vibration_patterns");
        // The picker is started for a result, and its request code is reused below to send replies
        // back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.settings.personalvibration.SelectPatternDialog",
                request.intent.getComponent().getClassName());
        assertTrue(request.intent.getBooleanExtra("android.intent.extra.pattern.FROM_CONTACT", false));
        assertTrue(request.intent.getBooleanExtra("android.intent.extra.pattern.FROM_SOUND_DETECTOR", false));
        assertEquals(PATTERNS + "1", request.intent.getStringExtra("android.intent.extra.pattern.EXISTING_URI"));

        fragment.onActivityResult(request.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse(PATTERNS + "3")));
        // Pausing and resuming makes the screen read the stored pattern again, so the summary
        // shows Ticktock.
        controller.pause().resume();
        assertEquals(PATTERNS + "3", setting("sound_detector_vibration_pattern"));
        assertEquals("Ticktock", patternSummary());

        // A cancelled pick with no data leaves pattern 3 stored.
        fragment.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(PATTERNS + "3", setting("sound_detector_vibration_pattern"));
    }

    @Test
    public void flashBoxWritesAndShowsTheSetting() {
        open();
        click("flash_notification");
        // Each click toggles the box and writes "1" for on and "0" for off.
        assertEquals("1", setting("sound_detector_flash_noti"));
        click("flash_notification");
        assertEquals("0", setting("sound_detector_flash_noti"));

        Settings.System.putInt(app.getContentResolver(), "sound_detector_flash_noti", 1);
        // A value changed outside the screen is shown after resume.
        controller.pause().resume();
        assertTrue(((CheckBoxPreference) fragment.findPreference("flash_notification")).isChecked());
    }

    @Test
    public void intensityDialogWritesPlaysAndCancelRestores() {
        open();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        click("vibration_intensity");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar seekBar = dialog.findViewById(R.id.notification_vibration_seekbar);
        // The seek bar runs from 0 to 5 and starts at 5 when no value is stored.
        assertEquals(5, seekBar.getMax());
        assertEquals(5, seekBar.getProgress());
        // Moving the bar writes the level at once and plays the pattern {0, 1000, 1000} once
        // (repeat -1).
        seekBar.setProgress(2);
        assertEquals("2", setting("VIB_NOTIFICATION_MAGNITUDE"));
        assertTrue(java.util.Arrays.equals(new long[] {0, 1000, 1000}, shadowOf(vibrator).getPattern()));
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        // OK keeps the written level and stops the vibration.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2", setting("VIB_NOTIFICATION_MAGNITUDE"));
        assertFalse(shadowOf(vibrator).isVibrating());

        click("vibration_intensity");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        seekBar = dialog.findViewById(R.id.notification_vibration_seekbar);
        assertEquals(2, seekBar.getProgress());
        seekBar.setProgress(4);
        assertEquals("4", setting("VIB_NOTIFICATION_MAGNITUDE"));
        // Cancel writes back the level from when the dialog opened, which is 2, not the 4 written
        // while dragging.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2", setting("VIB_NOTIFICATION_MAGNITUDE"));
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
