/*
 * Dialog preference with one seek bar for notification vibration intensity, ranging from 0 to 5.
 * Opening the dialog loads the stored level; each move of the bar writes that level to system
 * settings immediately and plays the currently selected vibration pattern so the change can be
 * felt. Closing with OK stores the bar's final level, while cancelling writes back the level read
 * when the dialog opened. Either way any vibration still playing is cancelled.
 */
package com.samsung.android.app.sounddetector.setting;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.SeekBarDialogPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.secutil.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.samsung.android.app.sounddetector.R;

public class VibrationIntensityPreference extends SeekBarDialogPreference implements SeekBar.OnSeekBarChangeListener,
        View.OnKeyListener {

    private static final String TAG = "VibrationFeedbackPreference";
    private static final int[] SEEKBAR_ID = { R.id.notification_vibration_seekbar };

    private static final int MAXIMUM_VIBRATION_INTENSITY = 5;

    private SeekBar mNotificationSeekBar;

    private int mNotificationVibrationIntensity;
    /**
     * Level read when the dialog was bound; needed on cancel because moving the bar has already
     * overwritten the stored value.
     */
    private int mOldNotificationVibrationSlideLevel;
    Vibrator mVibrator;

    private Context mContext;

    public VibrationIntensityPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.dialog_vibration_intensity);

        mContext = context;
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onBindDialogView(View view) {
        mNotificationSeekBar = view.findViewById(SEEKBAR_ID[0]);

        mNotificationSeekBar.setSoundEffectsEnabled(true);
        mNotificationSeekBar.setMax(MAXIMUM_VIBRATION_INTENSITY);
        // A missing setting starts the bar at the maximum, 5.
        mOldNotificationVibrationSlideLevel = Settings.System.getInt(getContext().getContentResolver(),
                "VIB_NOTIFICATION_MAGNITUDE", MAXIMUM_VIBRATION_INTENSITY);
        mNotificationSeekBar.setProgress(mOldNotificationVibrationSlideLevel);
        mNotificationSeekBar.setOnSeekBarChangeListener(this);

        // set focus on setting button
        view.setOnKeyListener(this);
        view.setFocusableInTouchMode(true);
        // Focus on the dialog view lets it receive key events through onKey.
        view.requestFocus();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

        if (seekBar.equals(mNotificationSeekBar)) {
            setNotificationVibrationIntensity(progress);

            String mCurrentVibration = Settings.System.getString(mContext.getContentResolver(),
                    "sound_detector_vibration_pattern");
            // Falls back to the same default pattern URI as the settings fragment, but does not
            // store it.
            if (mCurrentVibration == null) {
                mCurrentVibration = "content://com.android.settings.personalvibration.PersonalVibrationProvider/1";
            }
            Cursor c = getContext().getContentResolver().query(Uri.parse(mCurrentVibration), null, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    // Repeat index -1 plays the pattern once. The stored text is parsed by
                    // StringToLongArray, so for example "0, 100, 50" plays {0, 100, 50}.
                    mVibrator.vibrate(StringToLongArray(c.getString(c.getColumnIndex("vibration_pattern"))), -1);
                }
                c.close();
            }

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // The bar's final position is written again here, so OK keeps whatever level the bar
            // shows.
            mNotificationVibrationIntensity = mNotificationSeekBar.getProgress();
            Settings.System.putInt(getContext().getContentResolver(), "VIB_NOTIFICATION_MAGNITUDE",
                    mNotificationVibrationIntensity);

            Log.secV(TAG, "onDialogClosed : Settings.System.VIB_NOTIFICATION_MAGNITUDE["
                    + mNotificationVibrationIntensity + "]");

        } else {
            setNotificationVibrationIntensity(mOldNotificationVibrationSlideLevel);
        }
        mVibrator.cancel();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key to default handling.
        return false;
    }

    private void setNotificationVibrationIntensity(int vibrationIntensityLevel) {
        Settings.System.putInt(getContext().getContentResolver(), "VIB_NOTIFICATION_MAGNITUDE",
                vibrationIntensityLevel);

        Log.secV(TAG, "setNotificationVibrationIntensity : Settings.System.VIB_NOTIFICATION_MAGNITUDE["
                + vibrationIntensityLevel + "]");
    }

    /**
     * Splits on a comma followed by one space and parses each piece as a long; null input or any
     * piece that fails to parse gives null. For example "0, 200" gives {0, 200}, while "0,200"
     * stays one piece, fails to parse and gives null.
     */
    private long[] StringToLongArray(String string) {

        if (string == null) {
            return null;
        }
        String[] temp = string.split(", ");

        if (temp.length <= 0) {
            return null;
        }

        long[] ret = new long[temp.length];

        try {
            for (int i = 0; i < temp.length; i++) {
                ret[i] = Long.valueOf(temp[i]);
            }
        } catch (Exception e) {
            return null;
        }
        return ret;
    }
}
