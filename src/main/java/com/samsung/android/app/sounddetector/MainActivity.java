/*
 * Main screen that starts and stops sound detection and shows its state. It switches between an
 * idle view (start button, description, white background) and a detecting view (pause button,
 * detecting text, level bars). The choice comes from Utils.isSoundDetectServiceRunning and from
 * the sound_detector system setting, which also drives the action bar switch. Starting launches
 * SoundDetectService and binds to it; once connected, mHandler calls startSoundDetect, and
 * onResume and onPause pair startSoundDetect with stopSoundDetect. Broadcasts from elsewhere move
 * the level bars or reset the screen, and content observers refresh the screen and the options
 * menu when settings change.
 */
package com.samsung.android.app.sounddetector;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.secutil.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.sounddetector.database.RecentAlertActivity;
import com.samsung.android.app.sounddetector.service.SoundDetectService;
import com.samsung.android.app.sounddetector.setting.SettingsActivity;
import com.samsung.android.app.sounddetector.setting.SettingsPreferenceFragment;

import java.util.List;
import java.util.Set;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Built in onCreate around the action bar switch, then resumed and paused together with this
     * activity.
     */
    private SoundDetectorEnabler mSoundDetectEnabler;
    
    private AudioManager mAudioManager;
    private Switch mActionBarSwitch;
    private ImageButton mDetectorStart_btn, mDetectorPause_btn;
	private TextView mDetectorIndication, mDetectorDetecting;
	private ImageView mDetectorLevel_1, mDetectorLevel_2, mDetectorLevel_3;
	private VisualizerReceiver mVisualizerReceiver;
	private RelativeLayout main_layout;
	private FrameLayout main_detect_layout;
	private View mActionBarLayout;
	/**
	 * Handler message sent once the service binding connects, so detection starts from the handler
	 * rather than from the callback.
	 */
	private static final int START_SOUND_DETECT = 1;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Every use checks for null
	 * because binding is asynchronous and may never connect.
	 */
	private SoundDetectService mSoundDetectService;
	private boolean mIsBound = false;
	
	/**
	 * Null until onCreateOptionsMenu runs, so updateMoreOptions guards against null before
	 * touching it.
	 */
	private Menu mOptionMenu;
	
	private final String TAG = "MainActivity";
    @Override
    public void onConfigurationChanged(Configuration newConfig) {		
        super.onConfigurationChanged(newConfig);
 
        setContentView(R.layout.activity_main); // Change the resources by reloading layout
        
    	// Every view field must be found again, because the old references belong to the layout
    	// discarded by setContentView.
    	main_layout = findViewById(R.id.main_layout);
    	main_detect_layout = findViewById(R.id.main_detect_layout);
    	
    	mDetectorStart_btn = findViewById(R.id.main_state_btn);
    	mDetectorStart_btn.setOnClickListener(this);
    	mDetectorPause_btn = findViewById(R.id.main_pause_btn);
    	mDetectorPause_btn.setOnClickListener(this);
    	mDetectorIndication = findViewById(R.id.main_app_description);
    	// The help drawable replaces the %s placeholder in the description text (see
    	// makeStringWithImage).
    	SpannableString mIndication = makeStringWithImage(getString(R.string.main_app_description), getResources().getDrawable(R.drawable.detector_play_help));
    	mDetectorIndication.setText(mIndication, TextView.BufferType.SPANNABLE);
    	mDetectorDetecting = findViewById(R.id.main_sound_detecting);
    	
    	mDetectorLevel_1 = findViewById(R.id.main_detect_level_1);
    	mDetectorLevel_2 = findViewById(R.id.main_detect_level_2);
    	mDetectorLevel_3 = findViewById(R.id.main_detect_level_3);
    	
    	
		// A running service gets the detecting view and a binding; otherwise the idle view shows.
		if(!Utils.isSoundDetectServiceRunning(this)) {
			mDetectorStart_btn.setVisibility(View.VISIBLE);
			mDetectorPause_btn.setVisibility(View.GONE);
			mDetectorIndication.setVisibility(View.VISIBLE);
			mDetectorDetecting.setVisibility(View.GONE);
			main_layout.setBackgroundColor(Color.WHITE);
			main_detect_layout.setVisibility(View.GONE);
		} else {
			mDetectorStart_btn.setVisibility(View.GONE);
			mDetectorPause_btn.setVisibility(View.VISIBLE);
			mDetectorIndication.setVisibility(View.GONE);
			mDetectorDetecting.setVisibility(View.VISIBLE);
			main_layout.setBackgroundColor(Color.parseColor("#005471"));
			main_detect_layout.setVisibility(View.VISIBLE);
	        Intent detectionIntent = new Intent(MainActivity.this, SoundDetectService.class);
	        // Flag 0 omits BIND_AUTO_CREATE, so this only connects to a service that already
	        // exists and never creates one.
	        bindService(detectionIntent, mServiceConnection, 0);
	        mIsBound = true;
			Log.secD(TAG, "onCreate bindService");
		}
        
    	// Runs last so the setting can override the view chosen above. For example, a
    	// sound_detector value of 0 disables the start button.
    	updateSoundDetectorScreen();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // A fresh launch through the MAIN action stops any running detection service and
        // broadcasts the stop, so other listeners learn of it.
        if(getIntent() != null && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
        	Log.secI(TAG, "android.intent.action.MAIN");
        	if(Utils.isSoundDetectServiceRunning(this)) {
        		stopService(new Intent(this, SoundDetectService.class));
        		
        		Intent mIntent = new Intent("com.samsung.settings.action.sound_detector.stop");
        		sendBroadcast(mIntent);
        	}
        }
        
        mActionBarSwitch = new Switch(this);
     
    	// When the mNotify extra is true the up arrow is hidden; otherwise it is shown, and
    	// onOptionsItemSelected handles android.R.id.home as back.
    	boolean mFromNoti = getIntent().getBooleanExtra("mNotify", false);
    	if(mFromNoti) {
    		getActionBar().setDisplayHomeAsUpEnabled(false);
    	}
    	else {
    		getActionBar().setDisplayHomeAsUpEnabled(true);
    	}
    	getActionBar().setDisplayShowHomeEnabled(false);
    	
    	final int padding = getResources().getDimensionPixelSize(R.dimen.action_bar_switch_padding);
        mActionBarSwitch.setPadding(0, 0, padding, 0);
        // Shows the switch as the action bar's custom view, right-aligned and vertically centred,
        // with end padding taken from resources.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(mActionBarSwitch, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT
                | Gravity.CENTER_VERTICAL));
        mActionBarLayout = getActionBar().getCustomView();
        
        mSoundDetectEnabler = new SoundDetectorEnabler(this, mActionBarSwitch);
        
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        main_layout = findViewById(R.id.main_layout);
        main_detect_layout = findViewById(R.id.main_detect_layout);
        
        mDetectorStart_btn = findViewById(R.id.main_state_btn);
        mDetectorStart_btn.setOnClickListener(this);
        mDetectorPause_btn = findViewById(R.id.main_pause_btn);
        mDetectorPause_btn.setOnClickListener(this);
        mDetectorIndication = findViewById(R.id.main_app_description);
        SpannableString mIndication = makeStringWithImage(getString(R.string.main_app_description), getResources().getDrawable(R.drawable.detector_play_help));
        mDetectorIndication.setText(mIndication, TextView.BufferType.SPANNABLE);
        mDetectorDetecting = findViewById(R.id.main_sound_detecting);
        
        mDetectorLevel_1 = findViewById(R.id.main_detect_level_1);
        mDetectorLevel_2 = findViewById(R.id.main_detect_level_2);
        mDetectorLevel_3 = findViewById(R.id.main_detect_level_3);
        
        // The same idle/detecting choice as in onConfigurationChanged; it needs the views found
        // just above.
        if(!Utils.isSoundDetectServiceRunning(this)) {
        	mDetectorStart_btn.setVisibility(View.VISIBLE);
        	mDetectorPause_btn.setVisibility(View.GONE);
        	mDetectorIndication.setVisibility(View.VISIBLE);
        	mDetectorDetecting.setVisibility(View.GONE);
        	main_layout.setBackgroundColor(Color.WHITE);
        	main_detect_layout.setVisibility(View.GONE);
        } else {
        	mDetectorStart_btn.setVisibility(View.GONE);
        	mDetectorPause_btn.setVisibility(View.VISIBLE);
        	mDetectorIndication.setVisibility(View.GONE);
			mDetectorDetecting.setVisibility(View.VISIBLE);
			main_layout.setBackgroundColor(Color.parseColor("#005471"));
			main_detect_layout.setVisibility(View.VISIBLE);
	        Intent detectionIntent = new Intent(MainActivity.this, SoundDetectService.class);
	        bindService(detectionIntent, mServiceConnection, 0);
	        mIsBound = true;
			Log.secD(TAG, "onCreate bindService");
        }
        
        // Receives level updates and the stop notice; registerReceiver here is matched by
        // unregisterReceiver in onDestroy.
        mVisualizerReceiver = new VisualizerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("visualization_detecting");
        intentFilter.addAction("stop_sounddetect_service");
        registerReceiver(mVisualizerReceiver, intentFilter);
		
        Log.secI(TAG, "onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();
        mSoundDetectEnabler.resume();
        mActionBarSwitch.setEnabled(true);
                
        // Recomputed on every resume because the service may have been stopped while this screen
        // was hidden.
        if(!Utils.isSoundDetectServiceRunning(this)) {
        	mDetectorStart_btn.setVisibility(View.VISIBLE);
        	mDetectorPause_btn.setVisibility(View.GONE);
        	mDetectorIndication.setVisibility(View.VISIBLE);
			mDetectorDetecting.setVisibility(View.GONE);
			main_layout.setBackgroundColor(Color.WHITE);
			main_detect_layout.setVisibility(View.GONE);
        } else {
        	mDetectorStart_btn.setVisibility(View.GONE);
        	mDetectorPause_btn.setVisibility(View.VISIBLE);
        	mDetectorIndication.setVisibility(View.GONE);
			mDetectorDetecting.setVisibility(View.VISIBLE);
			main_layout.setBackgroundColor(Color.parseColor("#005471"));
			main_detect_layout.setVisibility(View.VISIBLE);
        }
        
        // Resumes the detection that onPause stopped when a binding is already connected. A first
        // connection starts detection through mHandler instead.
        if(mSoundDetectService != null) {
            mSoundDetectService.startSoundDetect();
    		Log.secD(TAG, "onResume Bind Call startDetect");
        }
     
        // Observers are registered here and unregistered in onPause, so changes are only tracked
        // while visible. updateSoundDetectorScreen below applies any change made in between.
        getContentResolver().registerContentObserver(
                Settings.System.getUriFor("sound_detector"), true,
                mSoundDetectorObserver);
        
       // The master accessibility flag and the enabled-services list both feed mTalkbackObserver,
       // which recomputes the menu from both.
       getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ACCESSIBILITY_ENABLED), false,
     	                mTalkbackObserver);
       
       getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), false,
     	                mTalkbackObserver);
       
        updateSoundDetectorScreen();
        
        Log.secI(TAG, "onResume");
    }
    
    @Override
    protected void onPause() {
    	mActionBarSwitch.setEnabled(true);
    	
        mSoundDetectEnabler.pause();
        
        getContentResolver().unregisterContentObserver(mSoundDetectorObserver);
        getContentResolver().unregisterContentObserver(mTalkbackObserver);
 
        // Detection is paused while the screen is hidden. Only stopSoundDetect is called; the
        // service is not stopped here.
        if(mSoundDetectService != null) {          	
        	mSoundDetectService.stopSoundDetect();
      		Log.secD(TAG, "onPause Bind Call stopDetect");
        }
               
        Log.secI(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unbinds whenever this screen bound the service; a disconnect clears the service
        // reference, but the binding stays registered.
        if(mIsBound) {        	
            unbindService(mServiceConnection);
      		Log.secD(TAG, "onDestroy UnbindService");
        }
        
        mActionBarSwitch = null;
        
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mVisualizerReceiver);
        
        Log.secI(TAG, "onDestroy");
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Kept so later setting changes can rebuild the menu through updateMoreOptions.
    	mOptionMenu = menu;
    	updateOption();
        return true;
    }
    
    /**
     * Items use ids 0 and 1, which onOptionsItemSelected maps to recent alerts and settings. When
     * Utils.isTalkBackEnabled reports true, the menu is emptied instead.
     */
    public void updateOption() {
    	boolean talkback_state = Utils.isTalkBackEnabled(this);
    	
    	if(talkback_state == true) {
    		mOptionMenu.clear();
    	} else {
    		mOptionMenu.add(0, 0, 0, R.string.action_recent_alert);
	        mOptionMenu.add(0, 1, 0, R.string.action_settings);
    	}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        	case 0:
        		Intent i = new Intent(this, RecentAlertActivity.class);
    			startActivity(i);
        		break;
        		
            case 1:
            	Intent intent = new Intent(this, SettingsActivity.class);
            	// EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open directly on
            	// SettingsPreferenceFragment.
            	intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsPreferenceFragment.class.getName());
    			startActivity(intent);
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return false;
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.main_state_btn:
				// Detection is refused while the microphone is recording, audio is playing or
				// Utils.isTalkBackEnabled is true. The mic check comes first, so recording plus
				// music shows only the mic warning.
				boolean mic_state = !mAudioManager.getActiveRecordingConfigurations().isEmpty();
		        boolean music_state = mAudioManager.isMusicActive();
		        boolean talkback_state = Utils.isTalkBackEnabled(this);
				
		        if(mic_state == true) {
		        	Toast.makeText(this, getString(R.string.use_mic_warning), Toast.LENGTH_SHORT).show();
		        }
		        else if(music_state || talkback_state == true) {
		        	Toast.makeText(this, getString(R.string.use_playing_warning), Toast.LENGTH_SHORT).show();
		        } else {
		        	mDetectorStart_btn.setVisibility(View.GONE);
		        	mDetectorPause_btn.setVisibility(View.VISIBLE);
		        	mDetectorIndication.setVisibility(View.GONE);
		        	mDetectorDetecting.setVisibility(View.VISIBLE);
		        	main_layout.setBackgroundColor(Color.parseColor("#005471"));
		        	mDetectorPause_btn.setBackgroundResource(R.drawable.main_pause_btn);
		        	mDetectorDetecting.setText(getString(R.string.sound_detecting));
		        	main_detect_layout.setVisibility(View.VISIBLE);
		        	
		            // Started before binding because the bind below uses flag 0 and would not
		            // create the service. Once started, the service runs independently of this
		            // activity's binding.
		            startService(new Intent(MainActivity.this, SoundDetectService.class));
		            Intent detectionIntent = new Intent(MainActivity.this, SoundDetectService.class);
		            bindService(detectionIntent, mServiceConnection, 0);
		            mIsBound = true;
		            
		            // Announces the start by broadcast so other components can follow the detector
		            // state.
		            Intent mIntent = new Intent("com.samsung.settings.action.sound_detector.start");
		            sendBroadcast(mIntent);
		        }
			break;
			
			case R.id.main_pause_btn:
				// Returns to the idle view, then stops the service outright and broadcasts the
				// stop, mirroring the start path.
				mDetectorStart_btn.setVisibility(View.VISIBLE);
        		mDetectorPause_btn.setVisibility(View.GONE);
        		mDetectorIndication.setVisibility(View.VISIBLE);
        		mDetectorDetecting.setVisibility(View.GONE);
        		main_layout.setBackgroundColor(Color.WHITE);
        		main_detect_layout.setVisibility(View.GONE);
				
				stopService(new Intent(MainActivity.this, SoundDetectService.class));
				Intent mIntent = new Intent("com.samsung.settings.action.sound_detector.stop");
        		sendBroadcast(mIntent);
			break;
		}
	}	
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, the
	 * main thread. startSoundDetect therefore runs there after the connection callback has
	 * returned.
	 */
	private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case START_SOUND_DETECT:
        				if(mSoundDetectService != null) {
        					mSoundDetectService.startSoundDetect();
        				}
                	break;
                	
                default:
                    super.handleMessage(msg);
            }
        }
    };
    	
    // A utility function that expands "%s" inside the given string to the given drawable.
    public SpannableString makeStringWithImage(String str, Drawable drawable) {
        // Returns null when str or drawable is null or str has no %s. Only the first %s is
        // replaced.
        SpannableString ss = null;
        if (str != null && drawable != null) {
        	if (!str.contains("%s")) {
                Log.secD("Utils", "makeStringWithImage - %s is not in str");
        	}
        	else { // replacing %s with drawable
                ss = new SpannableString(str);
                // ImageSpan draws within the drawable's bounds, so they are set to its natural
                // size before the span is created.
                drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
                ImageSpan image = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
                // Example: "Tap %s now" gives begin 4, so the span covers indices 4 to 6, the two
                // characters of %s, which the image replaces on screen.
                int begin = str.indexOf("%s");
                ss.setSpan(image, begin, begin+2, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        	}
        }
        else {
            Log.secD("Utils", "makeStringWithImage - str or drawable is null");
        }
        return ss;
    }
    
    ServiceConnection mServiceConnection = new ServiceConnection() {
 
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to DetectBinder to reach the service object directly; this cast
            // only succeeds for a binder of that type.
            mSoundDetectService = ((SoundDetectService.DetectBinder) service).getService();
            Log.secI(TAG, "Bind service connected");
            // Posting START_SOUND_DETECT defers the start to mHandler instead of running it inside
            // the callback.
            mHandler.sendEmptyMessage(START_SOUND_DETECT);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection is lost. Clearing the reference makes every null check
            // skip the detection calls until a reconnect.
            mSoundDetectService = null;
            Log.secI(TAG, "Bind service disconnected");
            
        }

    };
    
    /**
     * Reads the sound_detector system setting, which defaults to 0 when absent. With 0, the switch
     * is unchecked, a running service is stopped and the idle view shown, and the start button is
     * disabled. Any other value checks the switch and enables the start button.
     */
    public void updateSoundDetectorScreen() {
        int state = Settings.System.getInt(
                getContentResolver(), "sound_detector", 0);

        if (state == 0) {
        	mActionBarSwitch.setChecked(false);
        	if(Utils.isSoundDetectServiceRunning(this)) {
        		mDetectorStart_btn.setVisibility(View.VISIBLE);
        		mDetectorPause_btn.setVisibility(View.GONE);
        		mDetectorIndication.setVisibility(View.VISIBLE);
        		mDetectorDetecting.setVisibility(View.GONE);
        		main_layout.setBackgroundColor(Color.WHITE);
        		main_detect_layout.setVisibility(View.GONE);
        		
				stopService(new Intent(MainActivity.this, SoundDetectService.class));
			}
        	mDetectorStart_btn.setEnabled(false);
        	
        } else {
        	mActionBarSwitch.setChecked(true);
        	mDetectorStart_btn.setEnabled(true);
        }
    }

    /**
     * enabled true empties the menu. false rebuilds it, clearing first so the two items are never
     * added twice.
     */
    public void updateMoreOptions(boolean enabled) {
        if (enabled == true) {
        	if (mOptionMenu != null) {  
        		mOptionMenu.clear();    
        	}
        } else {
        	if (mOptionMenu != null) {  
        		mOptionMenu.clear();
        		mOptionMenu.add(0, 0, 0, R.string.action_recent_alert);
        		mOptionMenu.add(0, 1, 0, R.string.action_settings);
        	}
        }
    }
	
    private ContentObserver mSoundDetectorObserver = new ContentObserver(
            new Handler()) {
        // Fires on any change under the sound_detector setting (descendants included) and
        // reapplies it to the switch, views and service.
        public void onChange(boolean selfChange) {
            Log.secD("MainActivity", "SoundDetector Switch Observer changed");
            updateSoundDetectorScreen();
        }
    };
    
    private ContentObserver mTalkbackObserver = new ContentObserver(
            new Handler()) {
        public void onChange(boolean selfChange) {
     	   boolean enabled;
     	   Set<ComponentName> enabledServicesSetting;
     	   
     	   // Accessibility counts as on only when the secure flag equals 1; a missing value reads
     	   // as 0.
     	   enabled = Settings.Secure.getInt(getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1;
     	   AccessibilityManager am = (AccessibilityManager)getSystemService(ACCESSIBILITY_SERVICE);  
     	   List<AccessibilityServiceInfo> installedServices = am.getInstalledAccessibilityServiceList();
     	   // For each installed accessibility service, the menu is emptied when accessibility is
     	   // on and that service's component is in the enabled set, and rebuilt otherwise; the
     	   // first enabled service ends the loop, so a later one cannot rebuild it. An empty list
     	   // leaves the menu unchanged.
     	   for (int i = 0, count = installedServices.size(); i < count; ++i) {
                 AccessibilityServiceInfo info = installedServices.get(i);
                 enabledServicesSetting = Utils.getEnabledServicesFromSettings(MainActivity.this);
                 ServiceInfo serviceInfo = info.getResolveInfo().serviceInfo;
                 ComponentName componentName = new ComponentName(serviceInfo.packageName, serviceInfo.name);
                 boolean state = enabled && enabledServicesSetting.contains(componentName);
                 Log.secI(TAG, "Talkback observer value is : " + state);
                 updateMoreOptions(state);
                 if (state) break;
     	   }
        }
    };
    
	/**
	 * Registered without a scheduler, so onReceive runs on the main thread and can touch the views
	 * directly.
	 */
	private class VisualizerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context mContext, Intent intent) {
			// A missing extra reads as 0, which falls into the lowest band and shows one bar.
			int soundLevel = intent.getIntExtra("soundLevel", 0);
			
			if("visualization_detecting".equals(intent.getAction())) {
				// Show one to three level bars depending on the sound level
				if(soundLevel < 36) {
					mDetectorLevel_1.setVisibility(View.VISIBLE);
					mDetectorLevel_2.setVisibility(View.GONE);
					mDetectorLevel_3.setVisibility(View.GONE);
				} else if(36 <= soundLevel && soundLevel < 46) {
					mDetectorLevel_1.setVisibility(View.VISIBLE);
					mDetectorLevel_2.setVisibility(View.VISIBLE);
					mDetectorLevel_3.setVisibility(View.GONE);
				} else if(46 <= soundLevel) {
					mDetectorLevel_1.setVisibility(View.VISIBLE);
					mDetectorLevel_2.setVisibility(View.VISIBLE);
					mDetectorLevel_3.setVisibility(View.VISIBLE);
				}
			} else if("stop_sounddetect_service".equals(intent.getAction())) {
				// Returns to the idle view with the start button disabled, the same button state
				// updateSoundDetectorScreen gives when the setting is 0.
				mDetectorStart_btn.setVisibility(View.VISIBLE);
				mDetectorStart_btn.setEnabled(false);
	        	mDetectorPause_btn.setVisibility(View.GONE);
	        	mDetectorIndication.setVisibility(View.VISIBLE);
	        	mDetectorDetecting.setVisibility(View.GONE);
	        	main_layout.setBackgroundColor(Color.WHITE);
	        	main_detect_layout.setVisibility(View.GONE); 
			}
        }
	}
}
