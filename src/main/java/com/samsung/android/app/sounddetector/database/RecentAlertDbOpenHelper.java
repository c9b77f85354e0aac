/*
 * Stores sound-alert records in a single SQLite table with an id, a sound type, and time and date
 * text, and reads them back. The table is created on first open and dropped and rebuilt on any
 * version change. Each access method opens the writable database, runs one insert, update, query,
 * count or delete, and then closes the database again in most cases. Row order comes from SQLite's
 * scan with no ORDER BY: getOldRecentAlertId takes the first row, and getAlertDataIndex lists the
 * ids from the last row back to the first.
 */
package com.samsung.android.app.sounddetector.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class RecentAlertDbOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which discards every stored alert.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "alertHistoryManager";
	
	private static final String TABLE_NAME = "recent_alert";
	private static final String KEY_ID = "id";
	private static final String KEY_SOUND_TYPE = "sound_type";
	private static final String KEY_ALERT_TIME = "alert_time";
	private static final String KEY_ALERT_DATE = "alert_date";

	private Context mContext;
	
	public RecentAlertDbOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert when addAlert leaves it
		// out.
		String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                                  + KEY_ID + " INTEGER " + "PRIMARY KEY,"
                                  + KEY_SOUND_TYPE + " INTEGER,"
                                  + KEY_ALERT_TIME + " TEXT,"
                                  + KEY_ALERT_DATE + " TEXT)";
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Existing rows are dropped, not migrated, and an empty table is rebuilt.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
		
	}
	
	public void addAlert(RecentAlertDB recentAlert) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		// No id is put here, so the new row gets a database-assigned id and any id held by the
		// RecentAlertDB is ignored.
		ContentValues value = new ContentValues();
		value.put(KEY_SOUND_TYPE, recentAlert.getSoundType()); 
		value.put(KEY_ALERT_TIME, recentAlert.getAlertTime());
		value.put(KEY_ALERT_DATE, recentAlert.getAlertDate());
		
		db.insert(TABLE_NAME, null, value);
		db.close();
	}
	
	public int updateAlert(RecentAlertDB recentAlert) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues value = new ContentValues();
		value.put(KEY_SOUND_TYPE, recentAlert.getSoundType());
		value.put(KEY_ALERT_TIME, recentAlert.getAlertTime());
		value.put(KEY_ALERT_DATE, recentAlert.getAlertDate());

		// The match is on the record's id only, and all three data columns are overwritten; the
		// result is the number of changed rows, 1 if the id exists and 0 if not.
		return db.update(TABLE_NAME, value, KEY_ID + "=?",
				new String[] { String.valueOf(recentAlert.getID()) });
	}
	
	public RecentAlertDB getAlert(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, new String[] { KEY_ID, KEY_SOUND_TYPE, KEY_ALERT_TIME,
									KEY_ALERT_DATE }, KEY_ID + "=?", new String[] { String.valueOf(id) }, null, null, null, null);
		
		if(cursor != null){
			// The id is expected to exist, because the reads below assume the cursor sits on a
			// row; column indexes follow the projection order: 0 id, 1 sound type, 2 time, 3 date.
			cursor.moveToFirst();
		}
		
		RecentAlertDB mAlert = new RecentAlertDB(cursor.getInt(0), cursor.getInt(1),
												cursor.getString(2), cursor.getString(3));
		cursor.close();
		db.close();
		return mAlert;
	}
	
	public int getRecentAlertCount() {
		// The count is found by fetching every row and taking the cursor's size.
		String countQuery = "SELECT * FROM " + TABLE_NAME;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int alert_count = cursor.getCount();
		cursor.close();
		db.close();
		return alert_count;
	}

	// Id of the first stored row, i.e. the oldest alert
	public int getOldRecentAlertId() {
		int mOldestAlertId;
		String selectQuery = "SELECT * FROM " + TABLE_NAME;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		if(cursor != null){
			cursor.moveToFirst();
		}
		// The table must not be empty here; with no ORDER BY, this is whichever row SQLite returns
		// first.
		mOldestAlertId = cursor.getInt(0);
		cursor.close();
		db.close();
		return mOldestAlertId;
	}
	
	// Alert ids ordered from the last stored row to the first
	public ArrayList<Integer> getAlertDataIndex(){
		String selectQuery = "SELECT id FROM " +TABLE_NAME;
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		// The row count is taken first, so the loop runs once per row while stepping backwards
		// from the last row; for example, rows scanned as ids 3, 5, 9 give [9, 5, 3].
		int count_size = cursor.getCount();
		
		ArrayList<Integer> alertDataIdx = new ArrayList<Integer>();
		
		if(cursor != null) {
			cursor.moveToLast();
		}
		for(int i = 0; i < count_size; i++){
			alertDataIdx.add(cursor.getInt(0));
			cursor.moveToPrevious();
		}

		cursor.close();
		db.close();
		
		return alertDataIdx;
	}
	
	public void deleteAlert(int _id)
	{
		// The id is an int joined straight into the SQL, and deleting an id that is not stored
		// changes nothing.
		String deleteQuery = "DELETE FROM " + TABLE_NAME + " WHERE "+KEY_ID+"="+_id;
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL(deleteQuery);
		db.close();
	}
}
