/*
 * Keeps a sound recognizer listening for a crying sound while the service runs, and mutes all
 * device sound on start, restoring it on destroy when the service was the one that turned it on.
 * Recognizer results arrive in onResults. Each one either broadcasts the latest loudness to the
 * main or alert screen, or records an alert in the recent-alert database and launches the popup. A
 * call-state listener, an audio-focus listener, a broadcast receiver and a delayed timer task
 * share mIsAppDetecting. They hand listening back and forth between the app's recognizer and the
 * platform's "voice_wakeup_babycry" audio parameter. onCreate must run first, since every later
 * path uses the managers and receiver it sets up.
 */
package com.samsung.android.app.sounddetector.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.secutil.Log;
import android.widget.Toast;

import com.samsung.android.app.sounddetector.R;
import com.samsung.android.app.sounddetector.alert.AlertPopup;
import com.samsung.android.app.sounddetector.database.RecentAlertDB;
import com.samsung.android.app.sounddetector.database.RecentAlertDbOpenHelper;
import com.sec.android.app.SoundRecognizer.SoundRecognizer;
import com.sec.android.app.SoundRecognizer.SoundRecognizerListener;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SoundDetectService extends Service implements SoundRecognizerListener {
    private final String TAG = "SoundDetectService";
    private final String MAIN_SCREEN    = "com.samsung.android.app.sounddetector.MainActivity";
    private final String SETTING_SCREEN = "com.samsung.android.app.sounddetector.setting.SettingsActivity";
    private final String RECENT_ALERT_SCREEN = "com.samsung.android.app.sounddetector.database.RecentAlertActivity";
    private final String ALERT_SCREEN = "com.samsung.android.app.sounddetector.alert.AlertPopup";
    private final String VOICE_WAKE_UP = "com.samsung.android.app.sounddetector.VOICE_WAKEUP";
    private final String ULTRA_POWER_SAVING_MODE_CHANGED = "com.sec.android.intent.action.ULTRA_POWER_SAVING_MODE_CHANGED";
    /**
     * Result codes from onResults; the log text treats 0 as a sound that is not crying and 1 as
     * crying.
     */
    private final static int TYPE_DETECTING        = 0;
    private final static int TYPE_BABY_CRYING = 1;

    private SoundRecognizer mSoundRecognizer = null;
    private ActivityManager activityManager;
    private ActivityManager.RunningTaskInfo runningTaskInfo;
    private AudioManager mAudioManager;
    private PowerManager mPowerManager;
    private TelephonyManager mTelephonyManager;

    /**
     * Last RMS value from onRMSValue, sent as soundLevel with the next result, so a level always
     * lags one callback behind the recognizer.
     */
    private int mCurrentSoundValue = 0;

    // for all sound off
    private static final String FROM_CAMERA = "FROM_CAMERA";
    /**
     * The all_sound_off value seen at the first start; 0 means this service switched mute on and
     * must switch it off again in onDestroy.
     */
    private int allSoundOffOriginalState = 0;

    /**
     * At most one pending MyTimer at a time; every path cancels the old timer before assigning a
     * new one.
     */
    private Timer timer;
    /**
     * True while the app's recognizer runs; when false, the platform wake-up parameter is expected
     * to do the listening instead.
     */
    private boolean mIsAppDetecting = false;

    private RecentAlertDbOpenHelper mDbOpenHelper;

    /**
     * Handed to bound clients so they can call startSoundDetect and stopSoundDetect directly on
     * this instance.
     */
    DetectBinder mDetectBinder = new DetectBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mDetectBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        activityManager = (ActivityManager) getSystemService (ACTIVITY_SERVICE);
        mDbOpenHelper = new RecentAlertDbOpenHelper(this);
        mSoundRecognizer = new SoundRecognizer(getApplicationContext(), this , 1);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mPowerManager = (PowerManager)getSystemService(POWER_SERVICE);
        mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(VOICE_WAKE_UP);
        filter.addAction(ULTRA_POWER_SAVING_MODE_CHANGED);
        // Registered once per creation and unregistered in onDestroy, so the two must stay paired.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Focus is requested on every start command; losing it for good shuts the service down
        // through mOnAudioFocusChangeListener.
        mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // all sound off; only the first start saves the state, later ones would read the service's own 1
        if(startId == 1){
        allSoundOffOriginalState = Settings.System.getInt(getContentResolver(),"all_sound_off",0);
        }
        // If mute was already 1 before the service started, it is neither touched here nor
        // restored later; otherwise each start command sets it to 1 and broadcasts mute=1 again.
        if(allSoundOffOriginalState == 0){
        Intent all_sound_off_intent = new Intent("android.settings.ALL_SOUND_MUTE");
        Settings.System.putInt(getContentResolver(), "all_sound_off", 1);
        all_sound_off_intent.putExtra("mute", 1);
        sendBroadcastAsUser(all_sound_off_intent, UserHandle.ALL);
        }

        // Starts the app's recognizer on every start command, whatever mIsAppDetecting held
        // before.
        mSoundRecognizer.startSoundDetect(1);
        mIsAppDetecting = true;
        Log.secD(TAG, "Sound detect service start");

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops a pending MyTimer from touching the recognizer after it is
        // destroyed below.
        if(timer != null){
           timer.cancel();
        }
        unregisterReceiver(mReceiver);
        mSoundRecognizer.stopSoundDetect();
        mSoundRecognizer.destroySoundRecognizer();
        Log.secD(TAG, "Sound detect service stop");
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        mDbOpenHelper.close();

        // all sound off
        if(allSoundOffOriginalState == 0){
        Intent all_sound_off_intent = new Intent("android.settings.ALL_SOUND_MUTE");
        Settings.System.putInt(getContentResolver(), "all_sound_off", 0);
        all_sound_off_intent.putExtra("mute", 0);
        sendBroadcastAsUser(all_sound_off_intent, UserHandle.ALL);
        }

        super.onDestroy();
    }

    @Override
    public void onResults(int soundDetectResult, int[] resultInfo) {
        // Takes the top activity of the single most recent task and compares it by fully qualified
        // class name with the screen constants.
        runningTaskInfo = activityManager.getRunningTasks (1).get (0);
        String topActivity = runningTaskInfo.topActivity.getClassName();
        Log.secD(TAG, "Top Activity : " + topActivity);

        switch (soundDetectResult) {
            case TYPE_DETECTING:
                Log.secD(TAG, "Sound Type (0) : not baby crying sound, Energy value : " + mCurrentSoundValue);
                // Levels go to the main screen only while it is in front and the display is on;
                // otherwise the broadcast is skipped.
                if (topActivity.equals(MAIN_SCREEN) && mPowerManager.isScreenOn()) {
                    mainVisualizer(TYPE_DETECTING, mCurrentSoundValue);
                }
                break;
            case TYPE_BABY_CRYING:
                Log.secD(TAG, "Sound Type (1) : baby crying sound, Energy value : " + mCurrentSoundValue);

                // When the popup is already in front, it gets a level update instead of a second
                // launch and a second database row.
                if(topActivity.equals(ALERT_SCREEN)){
                    alertVisualizer(TYPE_BABY_CRYING, mCurrentSoundValue);
                } else {
                    popUpAlert();
                    Log.secD(TAG, "Baby Crying Alert!!");
                }
                break;
        }
    }

    public void mainVisualizer (int soundType, int soundLevel) {
        Intent intent = new Intent ();

        switch (soundType) {
            // Any type other than TYPE_BABY_CRYING falls through to the detecting action.
            default:
                intent.setAction("visualization_detecting");
                Log.secI(TAG, "Detecting BroadCast(Main Visualizer)");
                break;
            case TYPE_BABY_CRYING:
                intent.setAction("visualization_baby_crying");
                Log.secI(TAG, "Crying BroadCast(Main Visualizer)");
                break;
        }
        intent.putExtra("soundLevel", soundLevel);
        sendBroadcast(intent);
    }

    /**
     * Only TYPE_BABY_CRYING sets an action; the intent is broadcast either way.
     */
    public void alertVisualizer (int soundType, int soundLevel) {
        Intent intent = new Intent ();

        switch (soundType) {
            case TYPE_BABY_CRYING:
                intent.setAction("alert_visualization_baby_crying");
                Log.secI(TAG, "Crying BroadCast(Alert Visualizer)");
                break;
        }
        intent.putExtra("soundLevel", soundLevel);
        sendBroadcast(intent);
    }

    public String getCurrentTime(){

        Calendar cal = Calendar.getInstance();
        // Zero-padded 24-hour time, e.g. hour 9 and minute 5 give "09:05".
        return String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE));
    }

    public String getCurrentDate(){
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so January's 0 becomes "01"; %02d only pads, so a
        // four-digit year prints in full.
        return String.format("%02d-%02d-%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
    }

    public void popUpAlert() {
        // Check interaction control
        if (Settings.System.getInt(getContentResolver(), "access_control_enabled", 0) == 1) {
            Log.secD(TAG, "not alert display because interaction control enabled.");
        } else {
            int mAlertNum = mDbOpenHelper.getRecentAlertCount();
            Log.secD(TAG, "Alert Num : " + mAlertNum);

            // At exactly 100 rows the oldest row is deleted before inserting, so the count stays
            // at 100; any other count just inserts.
            if (mAlertNum == 100) {
                int mOldestAlertId = mDbOpenHelper.getOldRecentAlertId();
                mDbOpenHelper.deleteAlert(mOldestAlertId);
                mDbOpenHelper.addAlert(new RecentAlertDB(TYPE_BABY_CRYING, getCurrentTime(), getCurrentDate()));
            } else {
                mDbOpenHelper.addAlert(new RecentAlertDB(TYPE_BABY_CRYING, getCurrentTime(), getCurrentDate()));
            }

            Intent popupIntent = new Intent(getApplicationContext(), AlertPopup.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running popup instead of stacking a new one, and
            // the popup is kept out of the recents list.
            popupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // The one-shot pending intent is sent straight away from the service's context to
            // start the popup activity.
            PendingIntent pie = PendingIntent.getActivity(getApplicationContext(), 0, popupIntent, PendingIntent.FLAG_ONE_SHOT);
            try {
                pie.send();
            } catch (PendingIntent.CanceledException e) {
                 Log.secD(TAG, "Pending intent canceled");
            }

            Log.secD(TAG, "Is connected gear ? :  " + Settings.System.getString(getApplicationContext().getContentResolver(), "wmanager_connected"));

            // Comparing from the literal side also covers a missing setting, where getString
            // yields null and the wearable notification is skipped.
            if ("1".equals(Settings.System.getString(getApplicationContext().getContentResolver(), "wmanager_connected"))){
                notiAlert();
            }

            mDbOpenHelper.close();
        }
    }

    public void notiAlert (){
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The builder supplies title, icon, text and auto-cancel; the tap target is attached
        // below.
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.sound_detector_baby_noti)
                .setContentText(getString(R.string.baby_crying_detected)).setAutoCancel(true).getNotification();

        Intent intent = new Intent("android.settings.accessibility.SOUND_DETECTOR");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
        // action.
        PendingIntent pie = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.baby_crying_detected), pie);
        // Id 0 makes each new alert replace the previous notification instead of adding another.
        notificationManager.notify(0, notification);
    }

    @SuppressWarnings("deprecation")
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
            // Audio focus loss
            case AudioManager.AUDIOFOCUS_LOSS:
                Toast.makeText(SoundDetectService.this, getString(R.string.stop_detecting_warning), Toast.LENGTH_SHORT).show();
                // Clears the sound_detector setting and broadcasts the change so the settings side
                // can update.
                Settings.System.putInt(getContentResolver(), "sound_detector", 0);
                Intent mIntent = new Intent("com.samsung.settings.action.sound_detector");
                sendBroadcast(mIntent);
                // When the app's recognizer is not running, the platform wake-up path may be
                // armed, so it is switched off before stopping.
                if(!mIsAppDetecting)
                {
                    Log.secD(TAG, "setParameters : voice_wakeup_babycry=off");
                    mAudioManager.setParameters("voice_wakeup_babycry=off");
                }
                // stopSelf leads to onDestroy, which releases the recognizer and restores mute;
                // the stop broadcast follows for listening screens.
                stopSelf();
                Intent mStopIntent = new Intent("stop_sounddetect_service");
                sendBroadcast(mStopIntent);
                Log.secD(TAG, "Audio focus loss, Stop service");
                break;

            // Audio focus gain
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.secD(TAG, "Audio focus gain");
                break;

            default:
            }
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber){
            String topActivity;

            // Only idle and ringing are handled; other call states are ignored.
            switch (state){
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle resumes listening only when ringing had paused the app's recognizer.
                    if(mIsAppDetecting == false){
                        runningTaskInfo = activityManager.getRunningTasks (1).get (0);
                        topActivity = runningTaskInfo.topActivity.getClassName();
                        Log.secD(TAG, "Top Activity : " + topActivity);

                        try {
                            // Blocks the listener's thread for 2000 ms, but the screen check below
                            // still uses the top activity read before the wait.
                            Thread.sleep(2000);
                         } catch (InterruptedException e) {
                                  e.printStackTrace();
                         }

                        // The app's recognizer resumes only on the lit main screen; in every other
                        // case the platform wake-up parameter is switched back on.
                        if(topActivity.equals(MAIN_SCREEN) && mPowerManager.isScreenOn()){
                            if(mIsAppDetecting == false){
                                mSoundRecognizer.startSoundDetect(1);
                                mIsAppDetecting = true;
                                Log.secD(TAG, "call idle, sound detect engine start detect");
                            }
                        }else{
                            Log.secD(TAG, "call idle, change setParameters : voice_wakeup_babycry=on");
                            mAudioManager.setParameters("voice_wakeup_babycry=on");
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    // Ringing stops whichever path is active: the app's recognizer if running,
                    // otherwise the platform wake-up parameter.
                    if(mIsAppDetecting){
                        Log.secD(TAG, "call ringing, Stop sound detect");
                        mSoundRecognizer.stopSoundDetect();
                        mIsAppDetecting = false;
                    }else{
                        Log.secD(TAG, "call ringing, setParameters : voice_wakeup_babycry=off");
                        mAudioManager.setParameters("voice_wakeup_babycry=off");
                    }
                    break;
            }
        }
    };

    @Override
    public void onRMSValue(int value) {
        // Only stored here; onResults reads it when the next result arrives.
        mCurrentSoundValue = value;
        Log.secD(TAG, "onRMSValue : " + value);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A platform wake-up switches to the app's recognizer and schedules a check in 15000
            // ms to hand listening back if no one is watching.
            if (action.equals(VOICE_WAKE_UP)) {
                Log.secD(TAG, "BroadcastReceive : " + action);
                startSoundDetect();
                // startSoundDetect has just cancelled the old timer, so this replaces it without
                // leaving two pending.
                timer = new Timer();
                timer.schedule(new MyTimer(), 15000);
            } else if (action.equals(ULTRA_POWER_SAVING_MODE_CHANGED)) {
                Log.secD(TAG, "BroadcastReceive | ULTRA_POWER_SAVING_MODE_CHANGED");
                // Ultra power saving mode runs the same shutdown as a permanent audio-focus loss.
                Settings.System.putInt(getContentResolver(), "sound_detector", 0);
                Intent mIntent = new Intent("com.samsung.settings.action.sound_detector");
                sendBroadcast(mIntent);
                if(!mIsAppDetecting)
                {
                    Log.secD(TAG, "setParameters : voice_wakeup_babycry=off");
                    mAudioManager.setParameters("voice_wakeup_babycry=off");
                }
                stopSelf();
                Intent mStopIntent = new Intent("stop_sounddetect_service");
                sendBroadcast(mStopIntent);
            }
        }
    };

    /**
     * Runs on the Timer's own thread to decide whether the app's recognizer can give listening
     * back to the platform.
     */
    private class MyTimer extends TimerTask {
        @Override
        public void run() {
            String topActivity;
            runningTaskInfo = activityManager.getRunningTasks(1).get(0);
            topActivity = runningTaskInfo.topActivity.getClassName();
            Log.secD(TAG, "Top Activity : " + topActivity);

            // Stops when the app is detecting and either neither the main nor the alert screen is
            // in front, or the display is off; e.g. main screen in front with the display off
            // stops, while the lit alert screen keeps listening.
            if((mIsAppDetecting && !topActivity.equals(MAIN_SCREEN) && !topActivity.equals(ALERT_SCREEN))
                    || (mIsAppDetecting && topActivity.equals(MAIN_SCREEN) && !mPowerManager.isScreenOn())
                    || (mIsAppDetecting && topActivity.equals(ALERT_SCREEN) && !mPowerManager.isScreenOn())) {
                    mSoundRecognizer.stopSoundDetect();
                    mIsAppDetecting = false;
                    Log.secD(TAG, "sound detect engine stop detect");

                    try {
                    // Waits 500 ms between stopping the recognizer and arming the platform
                    // parameter.
                    Thread.sleep(500);
                     } catch (InterruptedException e) {
                              e.printStackTrace();
                     }

                    Log.secD(TAG, "setParameters : voice_wakeup_babycry=on");
                    mAudioManager.setParameters("voice_wakeup_babycry=on");
            }
        }
    }

    /**
     * Cancels any pending hand-back check and, if not already detecting, switches the platform
     * parameter off before starting the recognizer, so both paths never listen at once.
     */
    public void startSoundDetect() {
        if(timer != null){
           timer.cancel();
        }

        if(mIsAppDetecting == false){
           Log.secD(TAG, "setParameters : voice_wakeup_babycry=off");
           mAudioManager.setParameters("voice_wakeup_babycry=off");

        mSoundRecognizer.startSoundDetect(1);
        mIsAppDetecting = true;
        Log.secD(TAG, "sound detect engine start detect");
        }
    }

    /**
     * Does not stop at once; it schedules MyTimer 500 ms later, which stops only if its screen
     * conditions hold.
     */
    public void stopSoundDetect() {
        if(timer != null){
           timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new MyTimer(), 500);
    }

    /**
     * Returns the running service itself, so bound clients in the same process call its public
     * methods directly.
     */
    public class DetectBinder extends Binder {
        public SoundDetectService getService () {
            return SoundDetectService.this;
        }
    }
}
