/*
 * Creates the local SQLite file with one DoorTable, which Doors reads through getReadableDatabase.
 */
package com.huicheng.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/* 本地门禁数据库，保存从服务器取得的门信息 */
public class DBHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "huicheng.db";
	public static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. An existing file keeps its old
		// table unless DB_VERSION is raised and onUpgrade changes the table.
		db.execSQL("CREATE TABLE DoorTable ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "doorImageType INTEGER," + "cellName TEXT,"
				+ "doorName TEXT," + "deviceId TEXT,"
				+ "doorValidTime TEXT," + "ownerType INTEGER,"
				+ "cellId INTEGER," + "lastvisit INTEGER,"
				+ "onLine INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
