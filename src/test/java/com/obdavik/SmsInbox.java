package com.obdavik;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * The device's SMS inbox (content://sms) for tests: holds the texts a test puts in (unread and
 * dated now unless it says otherwise), answers the app's query with its selection and order, and
 * deletes content://sms/<id>.
 */
public class SmsInbox extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER DEFAULT 1, address TEXT, person TEXT,"
				+ " date INTEGER, body TEXT, read INTEGER DEFAULT 0)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (!values.containsKey("date")) {
			values.put("date", System.currentTimeMillis());
		}
		return Uri.withAppendedPath(uri, String.valueOf(db.insert("sms", null, values)));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query("sms", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("sms", "_id = ?", new String[] { uri.getLastPathSegment() });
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
