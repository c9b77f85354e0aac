/*
 * Shows a full-screen alert, or a portrait cover-window alert when the cover is closed, while a
 * bound SoundDetectService keeps detecting. Once the service connects, a Handler message tells it
 * to start detection. Broadcasts carrying a sound level switch on one, two or three level bars.
 * While the alert is up, a looping vibration runs, an optional torch thread blinks, and a
 * 60-second Timer closes the alert. Any cover change, either pause button, or the back, home,
 * power or volume keys finish the activity, and onDestroy releases the thread, timer, vibration,
 * listener, receiver and service binding.
 */
package com.samsung.android.app.sounddetector.alert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CustomFrequencyManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.secutil.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.samsung.android.app.sounddetector.R;
import com.samsung.android.app.sounddetector.SoundDetectorKeyDispatcher;
import com.samsung.android.app.sounddetector.service.SoundDetectService;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.cover.Scover;
import com.samsung.android.sdk.cover.ScoverManager;
import com.samsung.android.sdk.cover.ScoverState;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Runnable itself, so run() is the body of the flash thread, and OnClickListener, so
 * one onClick serves whichever pause button the chosen layout provides.
 */
public class AlertPopup extends Activity implements View.OnClickListener, Runnable {
    private static final String TAG = "AlertPopup";
    private static final int START_SOUND_DETECT = 1;
    /**
     * Set on the UI thread and read by the flash thread's loop; volatile makes the false written
     * in onDestroy visible to that loop.
     */
    private volatile boolean isRunning;
    /**
     * Static, so it is shared by every instance of this activity; onDestroy stops it only when
     * this instance's flash setting is 1 and the thread is still alive.
     */
    private static Thread mNotificationFlashThread;
    private int flashNotification_state; // 1 enables the flash notification
    /**
     * The torch spends 2000 ms on and then 2000 ms off, so one blink cycle takes 4 seconds.
     */
    private static final int NOTIFLASH_LENGTH = 2000;	//ms
    private Context mContext;
    private Timer timer;
    private SoundDetectService mSoundDetectService;
    private ScoverManager mCoverManager;
    private Scover mScover;
    private ImageButton mAlertPause_btn;
    private ImageView mAlertDetectorLevel_1;
    private ImageView mAlertDetectorLevel_2;
    private ImageView mAlertDetectorLevel_3;
    private SoundDetectorKeyDispatcher mKey;
    private VisualizerReceiver mVisualizerReceiver;
    private ScoverManager.StateListener mCoverStateListener;
    private static final int SCOVER_WALLPAPER_MODE_ON = 1;
    /**
     * Filled by createBackgroundDrawable from the sview_color_wallpaper setting; it is only read
     * on the cover-layout path.
     */
    private int mCoverWallPaper = 0;
    private String WALLPAPER_IMAGE_NAME = "cover_wallpaper.jpg";
    private BitmapDrawable mCoverBgDrawable = null;
    private View mCoverColorBG;
    private View mCoverMainBG;
    private CustomFrequencyManager cfmsService = null;
    private Vibrator mVibrator;
    /**
     * True selects the full-screen layout; onConfigurationChanged reads it again to decide whether
     * to rebuild views.
     */
    private boolean mCoverOpen = true;

    /**
     * The service is bound with flags 0, so this callback fires only once SoundDetectService
     * exists; the binder is cast to DetectBinder to reach the service object.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mSoundDetectService = ((SoundDetectService.DetectBinder) service).getService();
            Log.secI(TAG, "Bind service connected");
            // Starting detection is posted as a message, so it runs later in handleMessage, which
            // checks again that the service reference has not been cleared.
            mHandler.sendEmptyMessage(START_SOUND_DETECT);
        }

        public void onServiceDisconnected(ComponentName className) {
            mSoundDetectService = null;
            Log.secI(TAG, "Bind service disconnected");
        }
    };

    /**
     * Runs on the main looper; only START_SOUND_DETECT is handled, and other messages go to the
     * default handling.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_SOUND_DETECT:
                    if (mSoundDetectService != null) {
                        mSoundDetectService.startSoundDetect();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        // A failed initialize is only printed; the ScoverManager below is still created and used.
        mScover = new Scover();
        try {
            mScover.initialize(getApplicationContext());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
        }
        mCoverManager = new ScoverManager(getApplicationContext());

        mCoverStateListener = new ScoverManager.StateListener() {
            @Override
            public void onCoverStateChanged(ScoverState state) {
                // getSwitchState() true means the cover is now open. Both branches close the
                // alert, stop the service and broadcast the stop action; only the opening branch
                // also brings the sound detector settings screen back to the front.
                if (state.getSwitchState()) {
                    Log.secD(TAG, "mCoverStateListener cover is close -> open");

                    finish();
                    stopService(new Intent(mContext, SoundDetectService.class));
                    Intent mIntent = new Intent("com.samsung.settings.action.sound_detector.stop");
                    sendBroadcast(mIntent);

                    Intent popupIntent = new Intent("android.settings.accessibility.SOUND_DETECTOR");
                    popupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    popupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(popupIntent);
                } else {
                    Log.secD(TAG, "mCoverStateListener cover is open -> close");

                    finish();
                    stopService(new Intent(mContext, SoundDetectService.class));
                    Intent mIntent = new Intent("com.samsung.settings.action.sound_detector.stop");
                    sendBroadcast(mIntent);
                }
            }
        };

        // If getCoverState() returns null, mCoverOpen keeps its default true and the full-screen
        // layout is used.
        ScoverState mScoverState = mCoverManager.getCoverState();
        if (mScoverState != null) {
            mCoverOpen = mScoverState.getSwitchState();
            Log.secD(TAG, "..mCoverOpen.. = " + mCoverOpen);
        }

        setupAlertView();

        // May be null, in which case the flash loop sends no torch commands.
        cfmsService = (CustomFrequencyManager) getSystemService("CustomFrequencyManagerService");

        // Flash light Notification
        flashNotification_state = Settings.System.getInt(getContentResolver(), "sound_detector_flash_noti", 0);

        if (flashNotification_state == 1) {
            isRunning = true;
            mNotificationFlashThread = new Thread(this);
            // As a daemon thread, it does not keep the process alive by itself.
            mNotificationFlashThread.setDaemon(true);
            mNotificationFlashThread.start();
            Log.secI(TAG, "Thread start");
        }
        // Vibration, timer, receiver and binding are all started after setupAlertView, so the
        // level-bar fields already point at views of the chosen layout before any visualizer
        // broadcast can arrive.
        VibrationForSoundDetect();
        TimerForAlert();

        // This is for Home Key
        mKey = new SoundDetectorKeyDispatcher();
        // This is for visualizer
        mVisualizerReceiver = new VisualizerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("alert_visualization_baby_crying");
        // Registered here and unregistered in onDestroy, so the level bars follow broadcasts for
        // the whole life of the activity.
        registerReceiver(mVisualizerReceiver, intentFilter);
        //connect to SoundDetectService
        Intent detectionIntent = new Intent(this, SoundDetectService.class);
        // Flags 0 (no BIND_AUTO_CREATE) means this bind does not create the service; the
        // connection only completes if the service is running.
        bindService(detectionIntent, mServiceConnection, 0);
    }

    private void TimerForAlert() {
        // A new Timer thread is created for each activity; onDestroy cancels it, so the one-minute
        // close only fires if the alert is still up.
        timer = new Timer();
        // Close the alert after one minute
        timer.schedule(new MyTimer(), 60000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the full-screen layout and its view IDs are reloaded here; the cover layout, kept
        // in portrait, stays as it was built.
        if (!mCoverOpen) return;
        // setContentView replaces every view, so the button listener and level-bar references must
        // be fetched again from the new hierarchy.
        setContentView(R.layout.activity_alertpopup);

        mAlertPause_btn = findViewById(R.id.alert_pause_btn);
        mAlertPause_btn.setOnClickListener(this);

        mAlertDetectorLevel_1 = findViewById(R.id.alert_detect_level_1);
        mAlertDetectorLevel_2 = findViewById(R.id.alert_detect_level_2);
        mAlertDetectorLevel_3 = findViewById(R.id.alert_detect_level_3);
    }

    @Override
    public void onDestroy() {
        Log.secI(TAG, "onDestroy");
        // mCoverMainBG is assigned only on the cover path, so the bitmap background is recycled
        // only when the cover layout was built.
        if (mCoverMainBG != null) {
            recycleView(findViewById(R.id.cover_main_bg));
        }

        if (flashNotification_state == 1 && mNotificationFlashThread != null && mNotificationFlashThread.isAlive()) {
            // Clearing the flag ends the loop at its next check; SystemClock.sleep ignores
            // interrupts, so this can take up to one full on/off cycle.
            isRunning = false;
            mNotificationFlashThread.interrupt();
            Log.secI(TAG, "Thread stop");
            // Sent only in the same case where the flash thread is stopped.
            Intent mIntent = new Intent("android.intent.action.ACTION_ASSISTIVE_OFF");
            sendBroadcast(mIntent);
        }

        if (timer != null) {
            timer.cancel();
        }
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }

        if (mCoverManager != null) {
            mCoverManager.unregisterListener(mCoverStateListener);
        }

        // Pairs with registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws, so both stay in these two methods.
        unregisterReceiver(mVisualizerReceiver);
        if (mSoundDetectService != null) {
            // Detection stops before unbinding, while the service reference is still valid.
            mSoundDetectService.stopSoundDetect();
        }
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.secI(TAG, "onResume");
        // Home, power and recent-apps keys are requested while the activity is in the foreground
        // and released in onPause, so the activity receives these keys only while it is shown.
        mKey.requestSystemKeyEvent(KeyEvent.KEYCODE_HOME, true, getComponentName());
        mKey.requestSystemKeyEvent(KeyEvent.KEYCODE_POWER, true, getComponentName());
        mKey.requestSystemKeyEvent(KeyEvent.KEYCODE_APP_SWITCH, true, getComponentName());

        // Registered on every resume but unregistered only in onDestroy.
        mCoverManager.registerListener(mCoverStateListener);
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.secI(TAG, "onPause");
        mKey.requestSystemKeyEvent(KeyEvent.KEYCODE_HOME, false, getComponentName());
        mKey.requestSystemKeyEvent(KeyEvent.KEYCODE_POWER, false, getComponentName());
        mKey.requestSystemKeyEvent(KeyEvent.KEYCODE_APP_SWITCH, false, getComponentName());

        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the key as consumed; only keys outside the two lists fall through
        // to the default handling.
        boolean ret = true;
        Log.secD(TAG, "onKeyDown event");

        // Recent-apps is swallowed without action, so it neither closes the alert nor switches
        // apps.
        if (keyCode == KeyEvent.KEYCODE_APP_SWITCH) {
            Log.secD(TAG, "Back key, Recent app Key down is ignored.");
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // These keys close the alert.
            Log.secD(TAG, "Home key, Power key, Volume key down is activity finished.");
            finish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public void run() {
        Log.secD(TAG, "NotificationFlash Thread Run");
        // When cfmsService is null, the loop body does nothing and the loop keeps spinning until
        // isRunning becomes false.
        while (isRunning) {
            if (cfmsService != null) {
                cfmsService.sendCommandToSSRM("CLOCK_SET_TORCH_LIGHT", "1");
                SystemClock.sleep(NOTIFLASH_LENGTH);
                cfmsService.sendCommandToSSRM("CLOCK_SET_TORCH_LIGHT", "0");
                SystemClock.sleep(NOTIFLASH_LENGTH);
            }
        }
    }

    /**
     * The cover button only stops detection, matching the cover-closing path. The full-screen
     * button also brings the settings screen back to the front with CLEAR_TOP and SINGLE_TOP,
     * matching the cover-opening path.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cover_alert_pause_btn:
                finish();
                stopService(new Intent(mContext, SoundDetectService.class));
                Intent mIntent = new Intent("com.samsung.settings.action.sound_detector.stop");
                sendBroadcast(mIntent);
                break;
            case R.id.alert_pause_btn:
                finish();
                stopService(new Intent(mContext, SoundDetectService.class));
                Intent transactionIntent = new Intent("com.samsung.settings.action.sound_detector.stop");
                sendBroadcast(transactionIntent);

                Intent popupIntent = new Intent("android.settings.accessibility.SOUND_DETECTOR");
                popupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(popupIntent);
                break;
            default:
                break;
        }
    }

    private void VibrationForSoundDetect() {
        Log.secI(TAG, "VibrationForSoundDetect");
        String mCurrentVibration = Settings.System.getString(getContentResolver(), "sound_detector_vibration_pattern");

        // When no pattern is stored, the default provider URI is both used now and written back,
        // so later reads find a value.
        if (mCurrentVibration == null) {
            mCurrentVibration = "content://com.android.settings.personalvibration.PersonalVibrationProvider/1";
            Settings.System.putString(getContentResolver(), "sound_detector_vibration_pattern",
                    "content://com.android.settings.personalvibration.PersonalVibrationProvider/1");
        }

        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        // Any earlier vibration is cancelled first, so at most one repeating pattern is held in
        // mVibrator.
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Only the first row's vibration_pattern column is read; when the query returns null or no
        // rows, there is no vibration.
        Cursor c = getApplicationContext().getContentResolver().query(Uri.parse(mCurrentVibration), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // The stored pattern is played with repeat index 0, so it keeps repeating until
                // cancelled in onDestroy.
                mVibrator.vibrate(StringToLongArray(c.getString(c.getColumnIndex("vibration_pattern"))), 0);
            }
            c.close();
        }
    }

    /**
     * Splits on exactly comma plus space, e.g. "0, 500, 100" gives {0, 500, 100}. "0,500" stays a
     * single token that fails to parse, giving null. A null input also gives null, and so does an
     * empty string, which splits into one empty token. A string made only of ", " separators
     * splits to length 0 and gives null.
     */
    private long[] StringToLongArray(final String string) {
        long[] ret = null;
        if (string == null)
            return ret;

        String[] temp = string.split(", ");
        if (temp.length <= 0) {
            return ret;
        }

        ret = new long[temp.length];
        try {
            for (int i = 0; i < temp.length; i++) {
                ret[i] = Long.valueOf(temp[i]);
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * requestWindowFeature must come before setContentView in both branches, since Android rejects
     * feature requests once content is added.
     */
    private void setupAlertView() {
        if (mCoverOpen) {
            Log.secD(TAG, "setupCoverViews bCoverOpen");
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_alertpopup);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // These flags let the alert appear over the lock screen, turn the display on and keep
            // it on for as long as the alert is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mAlertPause_btn = findViewById(R.id.alert_pause_btn);
            mAlertPause_btn.setOnClickListener(this);

            mAlertDetectorLevel_1 = findViewById(R.id.alert_detect_level_1);
            mAlertDetectorLevel_2 = findViewById(R.id.alert_detect_level_2);
            mAlertDetectorLevel_3 = findViewById(R.id.alert_detect_level_3);
        } else {
            Log.secD(TAG, "setupCoverViews() bCoverClose");
            // The cover layout is pinned to portrait, which is why onConfigurationChanged leaves
            // it alone.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.coverview_alertpopup);
            // 0x04000000 is the cover window flag
            getWindow().addFlags(0x04000000 | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            mAlertPause_btn = findViewById(R.id.cover_alert_pause_btn);
            mAlertPause_btn.setOnClickListener(this);

            mAlertDetectorLevel_1 = findViewById(R.id.cover_alert_detect_level_1);
            mAlertDetectorLevel_2 = findViewById(R.id.cover_alert_detect_level_2);
            mAlertDetectorLevel_3 = findViewById(R.id.cover_alert_detect_level_3);

            mCoverColorBG = findViewById(R.id.cover_color_bg);
            mCoverMainBG = findViewById(R.id.cover_main_bg);
            createBackgroundDrawable();
            // The background is chosen only when the cover color view exists; otherwise
            // mCoverMainBG keeps whatever background the layout gives it.
            if (mCoverColorBG != null) {
                // The saved wallpaper is used only when wallpaper mode is on and the file at the
                // found path decodes; otherwise the pattern bitmap plus a tinted color layer are shown.
                if (mCoverWallPaper == SCOVER_WALLPAPER_MODE_ON &&
                        mCoverBgDrawable != null && mCoverBgDrawable.getBitmap() != null) {
                    mCoverMainBG.setBackground(mCoverBgDrawable);
                } else {
                    mCoverMainBG.setBackground(new BitmapDrawable(getResources(),
                            BitmapFactory.decodeResource(getResources(), R.drawable.sview_wallpaper_pattern)));
                    mCoverColorBG.setBackgroundColor(getBackgroundColor());
                }
            }
        }
    }

    private void createBackgroundDrawable() {
        // Get an absolute path of wallpaper
        mCoverWallPaper = Settings.System.getInt(mContext.getContentResolver(),
                "sview_color_wallpaper", 0);

        // With wallpaper mode off, mCoverBgDrawable stays null and setupAlertView falls back to
        // the pattern background.
        if (mCoverWallPaper == SCOVER_WALLPAPER_MODE_ON) {
            String filePath = Settings.System.getString(mContext.getContentResolver(),
                    "sview_bg_wallpaper_path");

            // The file name is appended only to a non-empty directory, e.g. "/x" becomes
            // "/x/cover_wallpaper.jpg". A missing or empty path creates no drawable.
            if (filePath != null && !filePath.isEmpty()) {
                filePath += "/" + WALLPAPER_IMAGE_NAME;
            }

            if (filePath != null && !filePath.isEmpty()) {
                // BitmapDrawable built from a path holds a null bitmap if the file cannot be
                // decoded, which setupAlertView checks through getBitmap().
                mCoverBgDrawable = new BitmapDrawable(mContext.getResources(),
                        filePath);
            }
        }
    }

    private int getBackgroundColor() {
        int tempColor = Settings.System.getInt(mContext.getContentResolver(),
                "s_vew_cover_background_color",
                Color.rgb(8, 107, 119));
        // Keeps the stored red, green and blue and forces alpha to 239. For the default rgb(8,
        // 107, 119), the result is argb(239, 8, 107, 119), slightly translucent over the pattern.
        return Color.argb(239, Color.red(tempColor), Color.green(tempColor), Color.blue(tempColor));
    }

    private void recycleView(View view) {
        if (view != null) {
            Drawable bg = view.getBackground();
            if (bg != null) {
                // Clearing the callback and the view's background releases the drawable from the
                // view as its bitmap is recycled, so the view no longer draws it.
                bg.setCallback(null);
                ((BitmapDrawable) bg).getBitmap().recycle();
                view.setBackground(null);
            }
        }
    }

    /**
     * An inner class, so it writes straight to whichever level-bar views the current layout
     * assigned.
     */
    private class VisualizerReceiver extends BroadcastReceiver {
        public void onReceive(Context mContext, Intent intent) {
            // A missing extra reads as 0, which falls in the lowest band.
            int soundLevel = intent.getIntExtra("soundLevel", 0);
            Log.secD(TAG, "onReceive Alert visualizer");
            if ("alert_visualization_baby_crying".equals(intent.getAction())) {
                // Bars fill cumulatively by band: below 36 shows bar 1, 36 to 45 shows bars 1 and
                // 2, and 46 or more shows all three. For example, 40 shows bars 1 and 2 and hides
                // bar 3.
                if (soundLevel < 36) {
                    mAlertDetectorLevel_1.setVisibility(View.VISIBLE);
                    mAlertDetectorLevel_2.setVisibility(View.GONE);
                    mAlertDetectorLevel_3.setVisibility(View.GONE);
                } else if (36 <= soundLevel && soundLevel < 46) {
                    mAlertDetectorLevel_1.setVisibility(View.VISIBLE);
                    mAlertDetectorLevel_2.setVisibility(View.VISIBLE);
                    mAlertDetectorLevel_3.setVisibility(View.GONE);
                } else if (46 <= soundLevel) {
                    mAlertDetectorLevel_1.setVisibility(View.VISIBLE);
                    mAlertDetectorLevel_2.setVisibility(View.VISIBLE);
                    mAlertDetectorLevel_3.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Scheduled once by TimerForAlert; run() calls finish() from the Timer's thread, and onDestroy
     * then does the same teardown as any other close.
     */
    private class MyTimer extends TimerTask {
        public void run() {
            finish();
        }
    }
}
