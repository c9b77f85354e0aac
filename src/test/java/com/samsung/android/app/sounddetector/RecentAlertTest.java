/*
 * Robolectric tests of the recent-alert screen. Each test stores alerts through
 * RecentAlertDbOpenHelper, then opens the screen the way the main screen's first menu item does.
 * Rows are read back by building each adapter view. setUp sets app and history, and open sets
 * controller, activity and menu, so every helper that touches the list needs open first. The tests
 * cover newest-first ordering under date headers, the 12/24-hour time setting, the empty state,
 * selection, and deleting with undo, where rows leave the database only once the undo popup goes
 * away.
 */
package com.samsung.android.app.sounddetector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.app.sounddetector.database.RecentAlertActivity;
import com.samsung.android.app.sounddetector.database.RecentAlertDB;
import com.samsung.android.app.sounddetector.database.RecentAlertDbOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentAlertTest {
    private Application app;
    private RecentAlertDbOpenHelper history;
    /**
     * Kept so a test can pause the screen.
     */
    private ActivityController<RecentAlertActivity> controller;
    private RecentAlertActivity activity;
    private Menu menu;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Writes to the database the screen reads, so alerts stored before open show up in the
        // list.
        history = new RecentAlertDbOpenHelper(app);
    }

    /**
     * Returns today's date plus offset days as yyyy-MM-dd. For example, -1 gives yesterday's date.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /** Opens the screen as the main screen's menu does. */
    private void open() {
        MainActivity main = MainActivityTest.launch();
        // The options menu must exist before clickMenuItem(0) can find the item.
        main.onCreateOptionsMenu(new RoboMenu(main));
        shadowOf(main).clickMenuItem(0);
        // Robolectric only records the started intent, so the screen is built from that intent
        // here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(RecentAlertActivity.class, intent).setup();
        activity = controller.get();
        menu = new RoboMenu(activity);
        // The screen fills its own menu, so tests can check whether Select is offered.
        activity.onCreateOptionsMenu(menu);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.recent_alert_listView);
    }

    /**
     * A row with a header view becomes "# " plus the header text. Any other row becomes its time
     * text.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh view per position reflects the adapter's current state, not a recycled view.
            View row = adapter.getView(i, null, list());
            TextView header = row.findViewById(R.id.list_recent_alert_header);
            rows.add(header != null ? "# " + header.getText()
                    : ((TextView) row.findViewById(R.id.list_recent_alert_time)).getText().toString());
        }
        return rows;
    }

    private void longClick(int position) {
        // Calls the listener directly with a null view and the position as the id.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
    }

    private CheckBox selectAll() {
        return activity.getWindow().getDecorView().findViewById(R.id.selection_menu);
    }

    private void store(String... times) {
        // Times given before any "dayN" token are stored for today.
        int offset = 0;
        for (String time : times) {
            // A "dayN" token sets the date for the times after it. For example, "day-1", "09:00"
            // stores 09:00 yesterday.
            if (time.startsWith("day")) {
                offset = Integer.parseInt(time.substring(3));
            } else {
                history.addAlert(new RecentAlertDB(1, time, day(offset)));
            }
        }
    }

    private boolean checked(int position) {
        View row = list().getAdapter().getView(position, null, list());
        return ((CheckBox) row.findViewById(R.id.list_recent_alert_checkbox)).isChecked();
    }

    private void delete() {
        activity.getWindow().getDecorView().findViewById(R.id.delete).performClick();
        // Runs work the click posted to the main thread before the test checks the result.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listShowsAlertsNewestFirstUnderDateHeaders() {
        store("day-3", "08:00", "day-1", "09:00", "day0", "10:00", "11:00");
        open();
        // Dates older than yesterday are headed with the system date format rather than a word.
        String older = android.text.format.DateFormat.getDateFormat(app).format(
                java.sql.Date.valueOf(day(-3)));
        // The stored order 08:00, 09:00, 10:00, 11:00 comes back reversed, split into Today,
        // Yesterday and the older date.
        assertEquals(java.util.Arrays.asList("# Today", "11:00", "10:00", "# Yesterday", "09:00",
                "# " + older, "08:00"), rows());
        // Position 0 is the Today header, which cannot be clicked.
        assertFalse(list().getAdapter().isEnabled(0));
        assertEquals(1, menu.size());
        assertEquals(app.getString(R.string.action_select), menu.getItem(0).getTitle());
    }

    @Test
    public void timesFollowTheTwelveOrTwentyFourHourSetting() {
        store("day0", "00:05", "14:30");
        // With 12-hour time, 14:30 shows as 2:30 PM and 00:05 as 12:05 AM. The screen is reopened
        // so it reads the new setting.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        open();
        assertEquals(java.util.Arrays.asList("# Today", "2:30 PM", "12:05 AM"), rows());
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        open();
        assertEquals(java.util.Arrays.asList("# Today", "14:30", "00:05"), rows());
    }

    @Test
    public void noAlertShowsEmptyLayoutWithoutSelect() {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recent_no_alert_layout).getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(0, menu.size());
    }

    @Test
    public void selectionByLongClickSelectAllAndMenu() {
        store("day-1", "09:00", "day0", "10:00", "11:00");
        open();
        // The rows are [# Today, 11:00, 10:00, # Yesterday, 09:00], so a long click on 1 selects
        // 11:00 and the count reads (1).
        longClick(1);
        ShadowLooper.idleMainLooper();
        assertTrue(checked(1));
        assertFalse(checked(2));
        assertEquals(app.getString(R.string.select_all) + " (1)", selectAll().getText().toString());
        assertFalse(selectAll().isChecked());

        // Clicking header 0 leaves the count unchanged, and clicking 4 (09:00) raises it to (2).
        // Select all counts only the three alerts, never headers, and a second click clears them
        // to (0).
        list().performItemClick(null, 0, 0);
        list().performItemClick(null, 4, 4);
        assertEquals(app.getString(R.string.select_all) + " (2)", selectAll().getText().toString());
        selectAll().performClick();
        assertEquals(app.getString(R.string.select_all) + " (3)", selectAll().getText().toString());
        assertTrue(selectAll().isChecked());
        selectAll().performClick();
        assertEquals(app.getString(R.string.select_all) + " (0)", selectAll().getText().toString());
        assertFalse(checked(1));

        open();
        // Entering selection from the Select menu item starts with nothing chosen.
        activity.onOptionsItemSelected(menu.getItem(0));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.select_all) + " (0)", selectAll().getText().toString());
    }

    @Test
    public void deleteHidesRowsUndoBringsThemBackAndDismissDeletes() {
        store("day-1", "09:00", "day0", "10:00", "11:00");
        open();
        longClick(1);
        // Selects 11:00 and 10:00 (rows 1 and 2). Deleting hides both while the Today header
        // stays.
        list().performItemClick(null, 2, 2);
        delete();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.deleted, 2),
                ((TextView) popup.findViewById(R.id.undo_popup_delete_text)).getText().toString());
        assertEquals(java.util.Arrays.asList("# Today", "# Yesterday", "09:00"), rows());

        popup.findViewById(R.id.undo_area).performClick();
        ShadowLooper.idleMainLooper();
        // Undo brings both rows back, and the count of 3 shows that nothing had been written to
        // the database yet.
        assertEquals(java.util.Arrays.asList("# Today", "11:00", "10:00", "# Yesterday", "09:00"), rows());
        assertEquals(3, history.getRecentAlertCount());

        longClick(2);
        delete();
        // Cancelling the popup commits the deletion of 10:00, leaving two alerts.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(java.util.Arrays.asList("# Today", "11:00", "# Yesterday", "09:00"), rows());
        assertEquals(2, history.getRecentAlertCount());

        longClick(1);
        selectAll().performClick();
        delete();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recent_no_alert_layout).getVisibility());
        // Pausing the screen while the popup is open commits the pending deletion of all rows and
        // dismisses the popup.
        controller.pause();
        ShadowLooper.idleMainLooper();
        assertEquals(0, history.getRecentAlertCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
