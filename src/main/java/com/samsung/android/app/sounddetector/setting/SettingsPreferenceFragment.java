/*
 * Binds two settings rows to system settings: a vibration pattern row that opens an external
 * pattern picker and shows the chosen pattern's name, and a flash checkbox mirrored to an integer
 * flag. onCreate and onResume read the stored values into the rows. A click either writes the flag
 * or launches the picker, and onActivityResult passes the picked URI to handleVibrationPicked,
 * which stores it so the next onResume shows its name. Apart from the URI copy sent to the picker,
 * the values live only in system settings, not in fields.
 */
package com.samsung.android.app.sounddetector.setting;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import com.samsung.android.app.sounddetector.R;

public class SettingsPreferenceFragment extends PreferenceFragment {

    private static final String KEY_VIBRATION_PATTERNS = "vibration_patterns";
    private static final String KEY_FLASH_NOTIFICATION = "flash_notification";
    /**
     * Request code matched in both onActivityResult and handleVibrationPicked; both switches must
     * use this same value.
     */
    private static final int REQUEST_VIBRATION_PATTERNS = 1;

    // Selectpatterndialog value
    private static final String EXTRA_FROM_CONTACT = "android.intent.extra.pattern.FROM_CONTACT";
    private static final String EXTRA_FROM_SOUND_DETECTOR = "android.intent.extra.pattern.FROM_SOUND_DETECTOR";
    private static final String EXTRA_PATTERN_EXISTING_URI = "android.intent.extra.pattern.EXISTING_URI";

    private PreferenceScreen mVibrationPatterns;
    private CheckBoxPreference mFlashNotification;

    /**
     * Pattern URI read just before launching the picker and sent to it as the existing selection.
     */
    private String mVibrationPatternsType;

    private final String TAG = "SettingsPreferenceFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_preference);
        getActivity().getActionBar().setDisplayShowHomeEnabled(false);
        // Receive Preference button
        mVibrationPatterns = (PreferenceScreen) findPreference(KEY_VIBRATION_PATTERNS);
        mFlashNotification = (CheckBoxPreference) findPreference(KEY_FLASH_NOTIFICATION);

        updateVibrationPattern();
    }

    @Override
    public void onResume() {
        // Reloaded because the picker's result is stored while this fragment is paused;
        // onActivityResult runs before onResume, so the new pattern name shows on return.
        updateVibrationPattern();
        updateState();
        super.onResume();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        // Comparing with the stored row objects identifies the clicked row; any other preference
        // skips both branches, and false lets default click handling proceed.
        if (mVibrationPatterns.equals(preference)) {
            mVibrationPatternsType = Settings.System.getString(getActivity().getContentResolver(),
                    "sound_detector_vibration_pattern");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.android.settings", "com.android.settings.personalvibration.SelectPatternDialog");
            intent.putExtra(EXTRA_FROM_CONTACT, true);
            intent.putExtra(EXTRA_FROM_SOUND_DETECTOR, true);
            intent.putExtra(EXTRA_PATTERN_EXISTING_URI, mVibrationPatternsType);
            startActivityForResult(intent, REQUEST_VIBRATION_PATTERNS);
        } else if (mFlashNotification.equals(preference)) {

            // The checkbox has already toggled itself before this callback, so isChecked gives the
            // new value, written as 1 or 0.
            if (mFlashNotification.isChecked()) {
                mFlashNotification.setChecked(true);
                Settings.System.putInt(getActivity().getContentResolver(), "sound_detector_flash_noti", 1);
            } else {
                mFlashNotification.setChecked(false);
                Settings.System.putInt(getActivity().getContentResolver(), "sound_detector_flash_noti", 0);
            }
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case REQUEST_VIBRATION_PATTERNS: {
                // A cancelled picker or a result with no intent leaves the stored pattern
                // untouched.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    handleVibrationPicked(requestCode, data.getData());
                }
                break;
            }
        }
    }

    /**
     * Reads the stored pattern URI, first writing the default URI if none is stored, then queries
     * that URI and shows its vibration_name column as the row summary. If the query returns null
     * or no rows, the summary keeps its previous text.
     */
    public void updateVibrationPattern() {
        String mCurrentVibration = Settings.System.getString(getActivity().getContentResolver(),
                "sound_detector_vibration_pattern");

        if (mCurrentVibration == null) {
            mCurrentVibration = "content://com.android.settings.personalvibration.PersonalVibrationProvider/1";
            Settings.System.putString(getActivity().getContentResolver(),
                    "sound_detector_vibration_pattern",
                    "content://com.android.settings.personalvibration.PersonalVibrationProvider/1");
        }
        Cursor c = getActivity().getContentResolver().query(Uri.parse(mCurrentVibration), null, null, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                mVibrationPatterns.setSummary(c.getString(c.getColumnIndex("vibration_name")));
            }
            c.close();
        }
    }

    public void handleVibrationPicked(int requestCode, Uri pickedUri) {
        // A result intent without a data URI passes null as the new stored value.
        String mReceivedVibration = (pickedUri == null) ? null : pickedUri.toString();

        switch (requestCode) {
            case REQUEST_VIBRATION_PATTERNS: {
                Settings.System.putString(getActivity().getContentResolver(),
                        "sound_detector_vibration_pattern",
                        mReceivedVibration);
                break;
            }
        }
    }

    /**
     * Any nonzero stored value checks the box; a missing setting reads as 0 and unchecks it.
     */
    public void updateState() {
        int flashNotification_state = Settings.System.getInt(getActivity().getContentResolver(),
                "sound_detector_flash_noti", 0);

        if (flashNotification_state == 0) {
            mFlashNotification.setChecked(false);
        } else {
            mFlashNotification.setChecked(true);
        }
    }
}
