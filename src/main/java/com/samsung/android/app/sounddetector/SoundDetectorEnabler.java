/*
 * Keeps a Switch in step with the system setting "sound_detector", where 1 means on and 0 means
 * off, and changes that setting when the user flips the switch. resume() and setSwitch() read the
 * setting, set the switch's checked and enabled state, and attach this object as the listener;
 * pause() detaches it. Turning on is refused with a toast while a recording is active, music is
 * playing or TalkBack is enabled. Otherwise the setting becomes 1 at once if the "do not show
 * again" preference is set, or only after OK in a disclaimer dialog. Each write to the setting is
 * followed by the same broadcast.
 */
package com.samsung.android.app.sounddetector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

public class SoundDetectorEnabler implements CompoundButton.OnCheckedChangeListener {
    private final String TAG = "SoundDetectEnabler";
    private final Context mContext;
    private AudioManager mAudioManager;
    /**
     * Holds the checkbox state saved whenever the disclaimer dialog closes; while it is true,
     * turning the switch on skips the dialog.
     */
    public static final String PREF_DO_NOT_SHOW_AGAIN = "pref_do_not_show_again";
    private SharedPreferences mSharedPreferences;
    private Switch mSwitch;

    /**
     * The switch is not listened to until resume() or setSwitch() runs, and setSwitch() calls
     * equals on it, so it must be non-null.
     */
    public SoundDetectorEnabler(Context context, Switch switchView) {
        mContext = context;
        mSwitch = switchView;
        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
    }

    /**
     * Acts only when the switch moves away from the stored state: on while the setting is 0, or
     * off while it is 1. Any other combination only logs. The setChecked(false) calls below
     * re-enter this method with isChecked false and state 0, so they end in the log branch.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A missing setting reads as 0, so it counts as off.
        int state = android.provider.Settings.System.getInt(
                mContext.getContentResolver(),
                "sound_detector", 0);
        // Any active recording configuration counts as the microphone being busy; this is checked
        // first, so its toast wins when music is also playing.
        boolean mic_state = !mAudioManager.getActiveRecordingConfigurations().isEmpty();
        boolean music_state = mAudioManager.isMusicActive();
        boolean talkback_state = Utils.isTalkBackEnabled(mContext);

        if (isChecked && state == 0) {

            // The switch is already checked here, so this does not notify the listener again.
            mSwitch.setChecked(true);
            Log.d("SoundDetectEnabler", "switch is on");

            if (mic_state) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.use_mic_warning),
                        Toast.LENGTH_SHORT).show();
                // The setting is still 0 at this point, so nothing is written when detection is
                // refused.
                mSwitch.setChecked(false);
                return;
            } else if (music_state || talkback_state) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.use_playing_warning),
                        Toast.LENGTH_SHORT).show();
                mSwitch.setChecked(false);
                return;
            }

            // In the dialog path the setting is written only by OK, so Cancel or Back leaves it at
            // 0.
            boolean mNever_show_again = mSharedPreferences.getBoolean(
                    PREF_DO_NOT_SHOW_AGAIN, false);
            if (mNever_show_again) {
                android.provider.Settings.System.putInt(mContext
                        .getContentResolver(), "sound_detector", 1);
                // The intent carries no extras, so the new value is available only from the
                // setting itself.
                Intent mIntent = new Intent(
                        "com.samsung.settings.action.sound_detector");
                mContext.sendBroadcast(mIntent);
            } else {
                ShowDialog();
            }

        } else if (!isChecked && state == 1) {

            mSwitch.setChecked(false);
            android.provider.Settings.System.putInt(mContext
                    .getContentResolver(), "sound_detector", 0);
            Intent mIntent = new Intent(
                    "com.samsung.settings.action.sound_detector");
            mContext.sendBroadcast(mIntent);
            Log.d("SoundDetectEnabler", "switch is off");
        } else {
            Log.d("SoundDetectEnabler", "switch error");
        }
    }

    /**
     * With the setting at 1 the switch ends enabled and checked; with 0 it ends unchecked and
     * disabled. The listener is attached last, so these setChecked calls never reach
     * onCheckedChanged.
     */
    public void resume() {
        int soundDetector_state = android.provider.Settings.System.getInt(
                mContext.getContentResolver(),
                "sound_detector", 0);

        if (soundDetector_state == 1) {
            mSwitch.setEnabled(true);
            mSwitch.setChecked(true);
        } else {
            mSwitch.setChecked(false);
            mSwitch.setEnabled(false);
        }
        mSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Until resume() or setSwitch() attaches it again, changes to the switch do not touch the
     * setting.
     */
    public void pause() {
        mSwitch.setOnCheckedChangeListener(null);
    }

    /**
     * The same instance returns early, so it is not re-read. For a new switch the listener is
     * attached before its state is set, so setChecked can fire onCheckedChanged. For example, with
     * setting 1 and an unchecked switch, setChecked(true) arrives with isChecked true and state 1
     * and only logs.
     */
    public void setSwitch(Switch switchView) {
        if (mSwitch.equals(switchView)) {
            return;
        }
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch = switchView;
        mSwitch.setOnCheckedChangeListener(this);
        int soundDetector_state = android.provider.Settings.System.getInt(
                mContext.getContentResolver(),
                "sound_detector", 0);

        if (soundDetector_state == 1) {
            mSwitch.setEnabled(true);
            mSwitch.setChecked(true);
        } else {
            mSwitch.setChecked(false);
            mSwitch.setEnabled(false);
        }
    }

    /**
     * The builder captures the checkbox and one shared editor, so every close path stores the same
     * preference. setCancelable(false) stops Back or an outside touch from dismissing the dialog
     * on their own.
     */
    private void ShowDialog() {
        String mDialogTitle = mContext.getString(R.string.app_name);
        View layout_dialog = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_disclaimer_confirm, null);
        final CheckBox do_not_show = (CheckBox) layout_dialog
                .findViewById(R.id.never_show_dialog_again);
        final SharedPreferences.Editor edit = mSharedPreferences.edit();
        new AlertDialog.Builder(mContext,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle(mDialogTitle)
                .setView(layout_dialog)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        // Storing the current tick on every close means a later unticked close
                        // resets the preference to false.
                        edit.putBoolean(PREF_DO_NOT_SHOW_AGAIN,
                                do_not_show.isChecked());
                        edit.commit();
                        dialog.dismiss();
                        // Only OK turns detection on.
                        android.provider.Settings.System.putInt(mContext
                                .getContentResolver(), "sound_detector", 1);
                        Intent mIntent = new Intent(
                                "com.samsung.settings.action.sound_detector");
                        mContext.sendBroadcast(mIntent);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        edit.putBoolean(PREF_DO_NOT_SHOW_AGAIN,
                                do_not_show.isChecked());
                        edit.commit();
                        dialog.dismiss();
                        // Unchecking re-enters onCheckedChanged with isChecked false while the
                        // setting is 0, which only logs.
                        mSwitch.setChecked(false);
                    }
                }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {

                    // Since the dialog is not cancelable, Back is handled here in the same way as
                    // Cancel. Returning false leaves the key event unconsumed.
                    public boolean onKey(final DialogInterface dialog,
                            final int keyCode, final KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            edit.putBoolean(PREF_DO_NOT_SHOW_AGAIN,
                                    do_not_show.isChecked());
                            edit.commit();
                            dialog.dismiss();
                            mSwitch.setChecked(false);

                        }
                        return false;
                    }

                }).show();
    }

}
