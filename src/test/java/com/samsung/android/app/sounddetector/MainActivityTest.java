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
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import com.samsung.android.app.sounddetector.service.SoundDetectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    static MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int background(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.main_layout).getBackground()).getColor();
    }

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
        Settings.System.putInt(app.getContentResolver(), "sound_detector", 0);
        MainActivity activity = launch();

        assertTrue(shown(activity, R.id.main_state_btn));
        assertFalse(activity.findViewById(R.id.main_state_btn).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.main_pause_btn).getVisibility());
        assertTrue(shown(activity, R.id.main_app_description));
        assertEquals(Color.WHITE, background(activity));
        assertFalse(((Switch) activity.getActionBar().getCustomView()).isChecked());
    }

    @Test
    public void launcherStopsRunningService() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SoundDetectService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        SoundDetectService service = Robolectric.buildService(SoundDetectService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(running.service, service.onBind(null));

        launch();

        assertEquals(SoundDetectService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(broadcast(app, "com.samsung.settings.action.sound_detector.stop"));
    }
}
