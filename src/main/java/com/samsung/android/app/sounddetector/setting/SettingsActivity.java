/*
 * Hosts the settings screen as a header-based preference activity: headers come from an XML
 * resource, only the one settings fragment class may be loaded from them, and the action bar's up
 * button acts as Back.
 */
package com.samsung.android.app.sounddetector.setting;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.Window;

import com.samsung.android.app.sounddetector.R;

import java.util.List;

public class SettingsActivity extends PreferenceActivity {

    public static final String TAG = "SettingActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is installed, which happens
        // inside super.onCreate, so this call comes first.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Rejecting every other name stops a header or intent extra from loading any other
        // fragment into this activity.
        return SettingsPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.settings_headers, target);
    }   
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up is treated exactly like Back, so the activity finishes or pops the shown
                // fragment instead of navigating elsewhere.
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);  
        }  
    }  
}
