/*
 * Lists recent alerts grouped under date headers and lets the user select entries in an action
 * mode and delete them behind an undo popup. getDataFromDataBase reads each stored alert through
 * RecentAlertDbOpenHelper into AlertData rows with display-ready text, and updateScreen shows
 * either the list or the empty layout depending on the stored count. A long click or the Select
 * menu item starts an ActionModeCallback that puts the adapter into selection mode, and
 * mActionMode is cleared when that mode ends. Deletion happens in two phases: ShowDialog hides the
 * chosen rows at once, and the database rows are removed only when the popup closes without undo.
 */
package com.samsung.android.app.sounddetector.database;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.secutil.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.samsung.android.app.sounddetector.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RecentAlertActivity extends Activity implements AdapterView.OnItemClickListener
{
	private Context mContext;
	private ActionBar mActionBar;
	/**
	 * Adapter modes: NORMAL_MODE is plain display, and SELECT_MODE is used while the action mode
	 * is active and rows can be checked.
	 */
	private static final int NORMAL_MODE = 0;
	private static final int SELECT_MODE = 1;

	/**
	 * Set when selection starts and cleared in onDestroyActionMode; onItemClick only toggles rows
	 * while it is set.
	 */
	private ActionModeCallback mActionMode;
	/**
	 * Saved in onCreateOptionsMenu and null until then, which is why updateScreen and ShowDialog
	 * check it before touching the menu.
	 */
	private Menu mOptionMenu;

	/**
	 * Recreated whenever the list contents change; the callback and the dialog always go through
	 * this field, so they use the current adapter.
	 */
	private RecentAlertListAdapter listAdapter;
	private ListView mAlertListView;
	private ArrayList<AlertData> mAlertDataList;
	/**
	 * Each method that reads the database reassigns this to a new helper and closes it before
	 * returning.
	 */
	private RecentAlertDbOpenHelper mDbOpenHelper;

	private CheckBox mSelectAllCheckBox;
	private RelativeLayout mNoAlertLayout;
	private RelativeLayout mSelectAllLayout;
	private TextView mSelectNumText;
	private Dialog mUndoPopup;
	
	private final String TAG = "RecentAlertActivity";
	
	/**
	 * isClickUndoBtn tells the dismiss listener whether to skip the deletion; isShowingUndoPopup
	 * lets onPause close a visible popup.
	 */
	boolean isClickUndoBtn = false;
	boolean isShowingUndoPopup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(false);
		setContentView(R.layout.activity_recent_alert);
		
		mNoAlertLayout = findViewById(R.id.recent_no_alert_layout);
		mSelectAllLayout = findViewById(R.id.select_all_container);
		mAlertListView = findViewById(R.id.recent_alert_listView);
		// Date headers and alerts share one list, so adapter positions count header rows too.
		mAlertDataList = getDataFromDataBase();

		listAdapter = new RecentAlertListAdapter(this, mAlertDataList, NORMAL_MODE);
		mAlertListView.setAdapter(listAdapter);
		mAlertListView.setOnItemClickListener(this);
		mAlertListView.setOnItemLongClickListener(
			new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The first long click creates the callback and selects the row before
					// startActionMode, so the notifyChanged inside onCreateActionMode already
					// counts it; later long clicks only toggle the row.
					if (mActionMode == null)
					{
						mActionMode = new ActionModeCallback();
						// onCreateActionMode reads the origin through the mActionMode field, so
						// both the field and the origin must be set before startActionMode.
						mActionMode.setModeFrom(ActionModeCallback.MODE_FROM_LONG_CLICK);
						onListItemSelect(position);
						startActionMode(mActionMode);
					}
					else
					{
						onListItemSelect(position);
						mActionMode.notifyChanged();
					}
					// Returning true consumes the long click, so the list does not also deliver a
					// normal click for the same row.
					return true;
				}
			}
		);
		updateScreen();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		if(isShowingUndoPopup)
		{
			// Dismissing runs the dismiss listener, so leaving the screen with the popup open
			// commits the deletion unless undo was already tapped.
			if(mUndoPopup != null) mUndoPopup.dismiss();
		}
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-checks the stored count on every resume so the list or empty state matches the
		// database.
		updateScreen();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{	
		// Kept so that updateScreen and ShowDialog can change the menu later.
		mOptionMenu = menu;
		updateOption();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// Matches the Select item added by updateOption and updateScreen; Menu.add with only a
			// title gives the item id 0.
			case 0:
			{
				if (mActionMode == null)
				{
					mActionMode = new ActionModeCallback();
				}

				// Reuses a running callback if one exists, but always marks the origin as the menu
				// before starting.
				mActionMode.setModeFrom(ActionModeCallback.MODE_FROM_MENU);
				startActionMode(mActionMode);
				break;
			}
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Called when an item in the Alert list is clicked. Check it or uncheck it.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Clicks outside the action mode do nothing.
		if (mActionMode != null)
		{
			onListItemSelect(position);
			mActionMode.notifyChanged();
		} else
		{
			return;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mActionMode != null)
		{
			Log.secD(TAG, "Rotate");
		}
	}

	/**
	 * Adds the Select item only when at least one alert is stored and clears the menu when there
	 * are none; it is called from onCreateOptionsMenu.
	 */
	public void updateOption()
	{
		mDbOpenHelper = new RecentAlertDbOpenHelper(this);
		int mAlertNum = mDbOpenHelper.getRecentAlertCount();
		
		if(mAlertNum == 0)
		{
			mOptionMenu.clear();
		}
		else
		{
			mOptionMenu.add(R.string.action_select);
		}
		
		mDbOpenHelper.close();
	}
	
	/**
	 * Switches between the empty layout and the list based on the stored count, and clears the
	 * menu before adding Select so the item appears at most once. It does not reload rows; callers
	 * that change data rebuild the adapter themselves.
	 */
	public void updateScreen()
	{
		mDbOpenHelper = new RecentAlertDbOpenHelper(this);
		
		int mAlertNum = mDbOpenHelper.getRecentAlertCount();

		if (mAlertNum == 0)
		{
			mNoAlertLayout.setVisibility(View.VISIBLE);
			mAlertListView.setVisibility(View.GONE);

			if(mOptionMenu != null)
			{
				mOptionMenu.clear();	
			}
			Log.secD(TAG, "No alerts");
		}
		else {
			mNoAlertLayout.setVisibility(View.GONE);
			mAlertListView.setVisibility(View.VISIBLE);
			if(mOptionMenu != null)
			{
				mOptionMenu.clear();
				mOptionMenu.add(R.string.action_select);
			}
			Log.secD(TAG, "not No alerts");
		}
		
		mDbOpenHelper.close();
	}
	
	/**
	 * Builds the display rows in the order getAlertDataIndex returns ids, inserting a header
	 * whenever an alert's raw date differs from the previous alert's. Example: ids 7, 8, 9 with
	 * dates D1, D1, D2 give five rows: header D1, 7, 8, header D2, 9. A header carries index 0,
	 * type 0, a null time and the formatted date text, while an alert row keeps its raw date and
	 * gets a formatted time.
	 */
	public ArrayList<AlertData> getDataFromDataBase()
	{
		mDbOpenHelper = new RecentAlertDbOpenHelper(this);
		
		ArrayList<Integer> mAlertDataIdx = mDbOpenHelper.getAlertDataIndex();
		ArrayList<AlertData> alertDataList = new ArrayList<AlertData>();
		// The first alert gets a header unless its date is literally this string.
		String mCategoryDate = "Date";
		
		
		Log.secD(TAG, "alert Data Num : " + mDbOpenHelper.getRecentAlertCount());
		Log.secD(TAG, "alert Data index size : " + mAlertDataIdx.size());
		
		for(int i = 0; i < mAlertDataIdx.size(); i++)
		{
			RecentAlertDB mAlert;
			
			mAlert = mDbOpenHelper.getAlert(mAlertDataIdx.get(i));
			Log.secD(TAG, "alert Data ID : " + mAlert.getID());
			
			// Add Date View
			if(!mCategoryDate.equals(mAlert.getAlertDate()))
			{
				mCategoryDate = mAlert.getAlertDate();
				alertDataList.add(createAlertData(0, 0, null, changeSettingDateFormat(mAlert.getAlertDate())));
			}
			
			// Set AlertData
			alertDataList.add(createAlertData(mAlert.getID(), mAlert.getSoundType(), 
					changeSettingTimeFormat(mAlert.getAlertTime()), mAlert.getAlertDate()));
		}
		
		mDbOpenHelper.close();
		
		return alertDataList;
	}
	
	public AlertData createAlertData(int idx, int type, String time, String date)
	{		
		AlertData alertData = new AlertData();
		alertData.setIndex(idx);
		alertData.setSoundType(type);
		alertData.setAlertTime(time);
		alertData.setAlertDate(date);
		
		return alertData;
	}

	/**
	 * Runs the selection action mode. It builds a custom bar with a select-all checkbox, keeps the
	 * checkbox's label and state in step with the adapter's selection count, and passes the
	 * selected positions to ShowDialog when the user deletes.
	 */
	private class ActionModeCallback implements ActionMode.Callback
	{
		public static final int MODE_FROM_LONG_CLICK = 0;
		public static final int MODE_FROM_MENU = 1;

		/**
		 * Records where the mode was started from; it is set through setModeFrom before
		 * startActionMode.
		 */
		private int mActionModeFrom;
		/**
		 * Mirrors the select-all checkbox; notifyChanged resets it from the actual counts after
		 * every change.
		 */
		boolean isSelectAllCheck = false;

		private ActionMode mMode;
		private CheckBox mSelectButton;
		public ImageButton deleteIcon;
		public View viewicon;
		public Button done;

		private ListPopupWindow mSelectPopup;

		private MenuItem mDone;

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			mMode = mode;

			// set actionbar menu
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.actionbar_delete_menu, menu);

			// set actionbar custom menu
			View customView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.actionbar_multiple_select,
					null);

			mSelectButton = customView.findViewById(R.id.selection_menu);
			mSelectButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{

					// The click flips the stored flag instead of reading the checkbox, and
					// toggleAllcheck then brings both back in sync through notifyChanged.
					if (!isSelectAllCheck)
					{
						toggleAllcheck(true);
						isSelectAllCheck = true;
					} else
					{
						toggleAllcheck(false);
						isSelectAllCheck = false;
					}
				}
			});
			// Both origins wire the delete icon to deleteSelectedItems and start with the icon
			// hidden.
			int modeFrom = mActionMode.getActionModeFrom();
			if (modeFrom == MODE_FROM_LONG_CLICK || modeFrom == MODE_FROM_MENU)
			{
				LinearLayout layout = customView.findViewById(R.id.actionbar_delete_text_layout);
				layout.setVisibility(View.GONE);
				viewicon = customView.findViewById(R.id.viewicon);
				deleteIcon = customView.findViewById(R.id.delete_icon);

				deleteIcon.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						deleteSelectedItems();
					}
				});

				viewicon.setVisibility(View.GONE);
				deleteIcon.setVisibility(View.GONE);
			} else
			{
				Log.i(TAG, "unexpected routine");
			}

			mode.setCustomView(customView);
			// Runs once at start so the label already shows any row selected by the long click.
			notifyChanged();
			// Switching the adapter to SELECT_MODE and refreshing makes the rows show their check
			// state.
			listAdapter.setMode(SELECT_MODE);
			listAdapter.notifyDataSetChanged();
			return true;
		}

		/**
		 * Refreshes everything that depends on the selection count: the done button, the icons,
		 * the menu's first item, and the select-all label and checked state. The box is checked
		 * only when the count equals the stored alert count; for example, 3 of 3 checks it, while
		 * 1 of 3 or 0 leaves it unchecked.
		 */
		public void notifyChanged()
		{
			int count = getCheckedCount();

			if (done != null)
			{
				done.setEnabled(count != 0);
			}
			if (deleteIcon != null && viewicon != null)
			{
				deleteIcon.setVisibility(View.GONE);
				viewicon.setVisibility(View.GONE);
			}

			if(mDone != null)
			{
				if (count == 0)
				{
					mDone.setVisible(false);
				} else
				{
					mDone.setVisible(true);
				}
			}

			// With 2 selected, the label reads the select_all text followed by " (2)".
			String format = getResources().getString(R.string.select_all);
			format += " (" + count + ")";
			mSelectButton.setText(format);

			if (mDbOpenHelper.getRecentAlertCount() == getCheckedCount())
			{
				mSelectButton.setChecked(true);
				isSelectAllCheck = true;
			} else
			{
				mSelectButton.setChecked(false);
				isSelectAllCheck = false;
			}
		}

		private int getCheckedCount()
		{
			return listAdapter.getSelectedCount();
		}

		public void setModeFrom(int modeFrom)
		{
			mActionModeFrom = modeFrom;
		}

		public int getActionModeFrom()
		{
			return mActionModeFrom;
		}

		public ActionMode getActionMode()
		{
			return mMode;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Item 0 of the inflated delete menu is stored as mDone and shown only while something
			// is selected; notifyChanged keeps it updated afterwards.
			mDone = menu.getItem(0);
			int count = getCheckedCount();
			if (count == 0)
			{
				mDone.setVisible(false);
			} else
			{
				mDone.setVisible(true);
			}

			return false;
		}

		/**
		 * Called when a button in ActionBar has been clicked.
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			boolean ret = true;
			switch (item.getItemId())
			{

				case R.id.delete:
				{
					// ShowDialog runs before finish because onDestroyActionMode removes the
					// selection, and ShowDialog reads the selected count for its message.
					ShowDialog(listAdapter.getSelectedIds());

					mode.finish();
					break;
				}
				default:
				{
					ret = false;
					break;
				}
			}
			return ret;
		}

		/**
		 * Check all items being selected or not and deselect all items.
		 */
		private void toggleAllcheck(boolean checked)
		{

			// The size comes from a fresh rebuild, so it counts header rows as well as alerts.
			int mAllItemSize = getDataFromDataBase().size();
			Log.secD(TAG, "AllItemSize : " + mAllItemSize);

			if (checked)
			{
				listAdapter.selectionAll(mAllItemSize);
			} else
				listAdapter.deSelectionAll(mAllItemSize);
			// Re-derives the label and checkbox state from the new count.
			notifyChanged();
		}

		private void stopActionMode()
		{
			if (mMode != null)
			{
				mMode.finish();
			}
		}

		/**
		 * Called when ActionBar has been destroyed.
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Selection is cleared and NORMAL_MODE restored however the mode ends; nulling
			// mActionMode lets the next long click or menu tap build a fresh callback.
			listAdapter.removeSelection();
			listAdapter.setMode(NORMAL_MODE);
			listAdapter.notifyDataSetChanged();
			mSelectAllLayout.setVisibility(View.GONE);
			mActionMode = null;
		}

		private void deleteSelectedItems()
		{
			// Follows the same order as the delete menu item: the popup reads the selection first,
			// then the mode is finished.
			ShowDialog(listAdapter.getSelectedIds());
			stopActionMode();
		}
	}
	
	/**
	 * Select or Deselect item from list.
	 */
	public void onListItemSelect(int position)
	{
		listAdapter.toggleSelection(position);
	}

	/**
	 * Shows the undo popup and hides the selected rows right away. The database changes only in
	 * the dismiss listener, and only if undo was not tapped. mSelectedAlert maps list positions,
	 * including headers, to their checked state.
	 */
	public void ShowDialog(SparseBooleanArray mSelectedAlert)
	{
		// Reset for each popup so an earlier undo does not suppress this deletion.
		isClickUndoBtn = false;
		mUndoPopup = new Dialog(mContext);
		View mUndoPopupView = getLayoutInflater().inflate(R.layout.recent_alert_undo_popup, null);
		mUndoPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mUndoPopup.setContentView(mUndoPopupView);
		
		TextView mDeleteNum = mUndoPopup.findViewById(R.id.undo_popup_delete_text);
		// The count is read now, while the selection still holds.
		mDeleteNum.setText(getString(R.string.deleted, listAdapter.getSelectedCount()));
																	
		LinearLayout mUndoBtn = mUndoPopup.findViewById(R.id.undo_area);
		mUndoBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Undo never touched the database, so reloading from it restores the hidden rows.
				// The flag stops the dismiss listener, which dismiss() below triggers, from
				// deleting.
				isClickUndoBtn = true;
				mAlertDataList = getDataFromDataBase();
				listAdapter = new RecentAlertListAdapter(mContext, mAlertDataList, NORMAL_MODE);
				mAlertListView.setAdapter(listAdapter);
				mUndoPopup.dismiss();
				updateScreen();
			}
		});

		mUndoPopup.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Tapping outside dismisses the popup, which counts as accepting the deletion.
		mUndoPopup.setCanceledOnTouchOutside(true);
		mUndoPopup.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		WindowManager.LayoutParams params;
		mUndoPopup.getWindow().setGravity(Gravity.BOTTOM);
		params = mUndoPopup.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// Places the popup 45 dp above the bottom edge, converted to pixels for this display; at
		// density 2.0 that is 90 px.
		params.y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources()
				.getDisplayMetrics());
		mUndoPopup.getWindow().setAttributes(params);
		mUndoPopup.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Rebuilds the full list from the database so the positions in mSelectedAlert line
				// up with the rows they were selected from. It then looks up each checked row's
				// stored index, deletes it, and reloads again to show the result.
				if (!isClickUndoBtn)
				{
					
					mAlertDataList = getDataFromDataBase();
					mDbOpenHelper = new RecentAlertDbOpenHelper(mContext);
					listAdapter = new RecentAlertListAdapter(mContext, mAlertDataList, NORMAL_MODE);
					for (int i = mSelectedAlert.size() - 1; i >= 0; i--)
					{
						if (mSelectedAlert.valueAt(i))
						{
							AlertData selectedItem = listAdapter.getItem(mSelectedAlert.keyAt(i));
							Log.secD(TAG, "Index : " + selectedItem.getIndex());
							mDbOpenHelper.deleteAlert(selectedItem.getIndex());
						}
					}

					mAlertDataList = getDataFromDataBase();
					listAdapter = new RecentAlertListAdapter(mContext, mAlertDataList, NORMAL_MODE);
					mAlertListView.setAdapter(listAdapter);
					
					mDbOpenHelper.close();
					
					updateScreen();
				}
				
				// Cleared whether or not the deletion ran, so onPause does not dismiss a popup
				// that is already gone.
				isShowingUndoPopup = false;
			}
		});
		mUndoPopup.show();
		// From here until dismissal, onPause will dismiss the popup and so commit the deletion.
		isShowingUndoPopup = true;
		// Hide the selected alerts from the list until the popup is dismissed.
		
		mDbOpenHelper = new RecentAlertDbOpenHelper(this);		
		// If the number of entries in mSelectedAlert equals the stored alert count, the empty
		// layout is shown instead of filtering the list; for example, 3 stored alerts with 3
		// entries show the empty layout.
		if (mSelectedAlert.size() == mDbOpenHelper.getRecentAlertCount())
		{
			mNoAlertLayout.setVisibility(View.VISIBLE);
			mAlertListView.setVisibility(View.GONE);
			if(mOptionMenu != null)
			{
				mOptionMenu.clear();
			}
		} else
		{
			// Otherwise, each checked row is removed from mAlertDataList as an object and the list
			// gets a new adapter; a date header stays unless it was itself selected.
			for (int i = mSelectedAlert.size() - 1; i >= 0; i--)
			{
				if (mSelectedAlert.valueAt(i))
				{
					AlertData selectedItem = listAdapter.getItem(mSelectedAlert.keyAt(i));
					Log.secD(TAG, "Index : " + selectedItem.getIndex());
					mAlertDataList.remove(selectedItem);
				}
			}
			
			listAdapter = new RecentAlertListAdapter(mContext, mAlertDataList, NORMAL_MODE);
			mAlertListView.setAdapter(listAdapter);
		}
		
		mDbOpenHelper.close();
	}
	
	/**
	 * Convert date format located in AlertData to Setting date format.
	 */
	public String changeSettingDateFormat(String mDate)
	{
		// Returns the Today or Yesterday string when the raw date matches one of them. Otherwise
		// it parses the date as yyyy-MM-dd and reformats it with the device's date format; an
		// unparseable date yields an empty string.
		Calendar cal = Calendar.getInstance();
		String new_date = "";
		// The year prints in full and month and day pad to two digits, so the text has the same
		// yyyy-MM-dd shape as stored dates; Calendar months start at 0, hence the +1.
		String today_date = String.format("%02d-%02d-%02d", 
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH));
		
		// Subtracting one day rolls the month and year over when needed, so on the first of a
		// month this gives the last day of the previous month.
		cal.add(Calendar.DAY_OF_MONTH, -1);
		String yesterday_date = String.format("%02d-%02d-%02d", 
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH));

		SimpleDateFormat original_format = new SimpleDateFormat("yyyy-MM-dd");
		DateFormat new_format = android.text.format.DateFormat.getDateFormat(mContext);

		if(mDate.equals(today_date))
		{
			new_date = getString(R.string.today);
		}
		else if(mDate.equals(yesterday_date))
		{
			new_date = getString(R.string.yesterday);
		}
		else
		{
			try {
				Date original_date = original_format.parse(mDate);
				new_date = new_format.format(original_date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return new_date;
	}
	
	/**
	 * Convert time format located in AlertData to Setting time format.
	 */
	public String changeSettingTimeFormat(String mTime)
	{
		// Converts an HH:mm time to h:mm a only when the system 12/24 setting is "12"; for
		// example, 14:05 becomes 2:05 PM in an English locale. Any other value, including null
		// when the setting is unset, returns the input unchanged. A parse failure in 12-hour mode
		// returns an empty string.
		String new_time = "";
		String setting_time = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
		
		SimpleDateFormat original_format = new SimpleDateFormat("HH:mm");
		SimpleDateFormat new_format = new SimpleDateFormat("h:mm a");

		if("12".equals(setting_time))
		{
			try {
				Date original_date = original_format.parse(mTime);
				new_time = new_format.format(original_date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			mTime = new_time;
		}
		else if ("24".equals(setting_time))
		{
			// 24시간제인 경우에는 그대로 리턴
		}
		
		return mTime;
	}
}
