package com.obdavik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's SMS inbox (content://sms) for tests: holds the texts a test puts in, answers the
 * app's "address LIKE ?" query and deletes content://sms/<id>.
 */
public class SmsInbox extends ContentProvider {
	private static final String[] COLUMNS = { "_id", "thread_id", "address", "person", "date", "body", "read" };
	private final List<Object[]> rows = new ArrayList<Object[]>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		rows.add(new Object[] { rows.size() + 1, 1, values.getAsString("address"), null,
				System.currentTimeMillis(), values.getAsString("body"), 0 });
		return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : rows) {
			if (row[2].toString().contains(args[0].replace("%", ""))) {
				cursor.addRow(row);
			}
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int before = rows.size();
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (rows.get(i)[0].toString().equals(uri.getLastPathSegment())) {
				rows.remove(i);
			}
		}
		return before - rows.size();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
