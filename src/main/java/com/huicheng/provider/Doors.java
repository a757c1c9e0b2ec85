/*
 * Exposes DoorTable for reading. query hands its arguments to SQLite and ignores the uri, while
 * insert, update and delete change nothing and return null or 0.
 */
package com.huicheng.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/* 门信息的 ContentProvider：通过 DBHelper 查询 DoorTable */
public class Doors extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.huicheng.provider.Doors/DoorTable");

	private DBHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened on the first query.
		dbHelper = new DBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Every uri reaches the same table. Projection, selection, arguments and sort order go to
		// SQLite as given, with no grouping or having clause.
		return dbHelper.getReadableDatabase().query("DoorTable", projection,
				selection, selectionArgs, null, null, sortOrder);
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
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
}
