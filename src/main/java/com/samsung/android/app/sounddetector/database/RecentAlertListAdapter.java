/*
 * Turns a list of AlertData into list rows, where an item with a null alert time is a disabled
 * date header and any other item is an alert row showing its time. Mode 0 uses a plain entry
 * layout, and any other mode uses a delete layout with a checkbox. Selection is kept by position
 * in a SparseBooleanArray that holds only true entries, so its size is the selected count. Every
 * selection change triggers a redraw, and getView then checks the boxes of the selected positions.
 */
package com.samsung.android.app.sounddetector.database;

import android.content.Context;
import android.util.secutil.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.samsung.android.app.sounddetector.R;

import java.util.ArrayList;

public class RecentAlertListAdapter extends ArrayAdapter<AlertData>{
	
	private LayoutInflater mInflater;
	private ArrayList<AlertData> mResource;
	
	private TextView mAlertHeader;
	private TextView mAlertTitle;
	private TextView mAlertTime;
	private CheckBox mAlertCheckBox;
    
	private static final String TAG = "RecentAlertListAdapter";
	private static final int NORMAL_MODE = 0;
	
	/**
	 * The keys are adapter positions; deselecting deletes the key, so only selected positions are
	 * stored.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	private int mMode;
	
    private Context mContext;

	public RecentAlertListAdapter(Context context, ArrayList<AlertData> resource, int mode) {
		super(context, 0, resource);
		mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		mResource = resource;
		mContext = context;
		mSelectedItemsIds = new SparseBooleanArray();
		mMode = mode;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A fresh view is inflated on every call instead of reusing the recycled one, and the view
		// fields keep only the most recent row's views.
		View listEntry = null;
		AlertData data = getItem(position);
		
		if(data.getAlertTime() != null){
		
			if(mMode == NORMAL_MODE) {
				listEntry = mInflater.inflate(R.layout.listview_recent_alert_entry, parent, false);
			} else {
				listEntry = mInflater.inflate(R.layout.listview_recent_alert_delete_mode, parent, false);
				mAlertCheckBox = listEntry.findViewById(R.id.list_recent_alert_checkbox);
			}
			
			mAlertTitle = listEntry.findViewById(R.id.list_recent_alert_title);
			mAlertTime = listEntry.findViewById(R.id.list_recent_alert_time);
			mAlertTime.setText(data.getAlertTime());

		} else {
			listEntry = mInflater.inflate(R.layout.listview_recent_alert_header, parent, false);
			mAlertHeader = listEntry.findViewById(R.id.list_recent_alert_header);
			mAlertHeader.setText(data.getAlertDate());
		}
		
		// This uses the checkbox found above, which only delete-mode alert rows inflate;
		// toggleSelection and selectionAll never select header positions.
		if(mSelectedItemsIds.get(position)) {
			mAlertCheckBox.setChecked(true);
		}
		
		// The tag lets click handlers get the row's AlertData back from its view.
		listEntry.setTag(data);
		
		return listEntry;
	}

	@Override
    public boolean isEnabled(int position) {    	
    	return getItem(position).getAlertTime() != null;
    }
	
	@Override
    public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
    }
	
	public void removeSelection() {
		// A new map replaces the old one, so a map obtained earlier from getSelectedIds keeps its
		// old entries.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}
      
	public void toggleSelection(int position) {
		AlertData data = getItem(position);

		if(data.getAlertTime() != null){
			// This flips the position's state; for example, an unselected position 2 gets put(2,
			// true), and a second toggle deletes 2.
			selectView(position, !mSelectedItemsIds.get(position));  
		}
	}
	
	public boolean isHeader(int position) {
		return getItem(position).getAlertTime() == null;
	}
	
	public void selectView(int position, boolean value) {
		if (value)
		    mSelectedItemsIds.put(position, value);
		else
		    mSelectedItemsIds.delete(position);

		notifyDataSetChanged();                          
	}
	
	public void selectionAll(int size) {
		removeSelection();
		
		try{
			// If size is more than the item count, getItem throws, and the catch keeps what was
			// selected so far; for example, size 5 with 3 items selects the alert rows among 0 to
			// 2 and then stops.
			for(int i = 0; i < size; i++){
				AlertData data = getItem(i);
				Log.secD(TAG, "getItem() idx : " + i);
				
				if(data.getAlertTime() != null) {
					mSelectedItemsIds.put(i, true);
				}
			}
		} catch(IndexOutOfBoundsException e){
			Log.secD(TAG, "IndexOutOfBoundsException has been occured!");
		}

		notifyDataSetChanged();
	}
	
	public void deSelectionAll(int size) {
		removeSelection();
		
		// Unlike selectionAll, this has no catch, so size must not exceed the item count.
		for(int i = 0; i < size; i++){
			AlertData data = getItem(i);
			Log.secD(TAG, "getItem() idx : " + i);
			
			if(data.getAlertTime() != null) {
				mSelectedItemsIds.delete(i);
			}
		}

		notifyDataSetChanged();
	}
	
	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}
	 
	public SparseBooleanArray getSelectedIds() {
		// This returns the live map, which later toggles change in place.
		return mSelectedItemsIds;
	}
	
	public void setMode(int mode) {
		// No redraw happens here; call notifyDataSetChanged so that rows change to the new layout.
		mMode = mode;
	}
}
