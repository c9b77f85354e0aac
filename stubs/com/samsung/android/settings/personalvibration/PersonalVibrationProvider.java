/*
 * Stand-in for the settings app's vibration pattern provider
 * (content://com.android.settings.personalvibration.PersonalVibrationProvider/N). It holds a few
 * stored patterns; a row has vibration_name and vibration_pattern ("ms, ms, ..." text). The
 * settings app is not part of this app, so the host registers the provider.
 */
package com.samsung.android.settings.personalvibration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class PersonalVibrationProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.settings.personalvibration.PersonalVibrationProvider";
    private static final String[] COLUMNS = {"_id", "vibration_name", "vibration_pattern"};
    private static final String[][] PATTERNS = {
            {"Basic call", "0, 1000, 1000"},
            {"Heartbeat", "0, 150, 100, 150, 600"},
            {"Ticktock", "0, 200, 400, 200, 400"},
            {"Waltz", "0, 500, 200, 200, 200, 200, 200"},
    };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        try {
            int id = Integer.parseInt(uri.getLastPathSegment());
            if (id >= 1 && id <= PATTERNS.length) {
                cursor.addRow(new Object[] {id, PATTERNS[id - 1][0], PATTERNS[id - 1][1]});
            }
        } catch (NumberFormatException e) {
            // No such pattern: an empty cursor.
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
