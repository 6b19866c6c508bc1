/*
 * Defines the app's SQLite file and its three tables, and seeds the single profile row that
 * DBManager reads and updates by id 0. SQLiteOpenHelper runs onCreate the first time the file is
 * opened, and onUpgrade when VERSION exceeds the version stored in the file.
 */
package com.elletra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DBNAME = "elletra.db";
	/**
	 * Raising this number makes the next open run onUpgrade once, with the stored and new numbers.
	 */
	private static final int VERSION = 1;

	public static final String USERTABLE_user = "user_table";
	public static final String USERTABLE_address = "address_table";
	public static final String USERTABLE_collect = "collect_table";

	public DatabaseHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 数据库中存在表时不创建
		db.execSQL("CREATE TABLE IF NOT EXISTS " + USERTABLE_user
				+ " (id integer primary key autoincrement, userid varchar(5),username varchar(50),password varchar(50),usertype varchar(50),tel varchar(50),headimg varchar(50),company varchar(50),updatetime varchar(5))");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + USERTABLE_address
				+ " (id integer primary key autoincrement, sheng varchar(50),shi varchar(50),detail varchar(50))");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + USERTABLE_collect
				+ " (id integer primary key autoincrement, collectid varchar(50))");

		db.beginTransaction();
		try {
			// Nine values fill id and then the eight text columns; id is given as 0 so that
			// DBManager's where id='0' statements have a row to hit.
			db.execSQL("insert into " + USERTABLE_user + " values " + "('0','','','','','','','','')");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("数据库异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	// 当调用getWritableDatabase() 或者 getReadableDatabase()方法时
	// 如果判断需要升级数据库，则会调用onUpgrade方法
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds a column named other to each table, whatever oldVersion and newVersion are.
		db.execSQL("ALTER TABLE " + USERTABLE_user + " ADD COLUMN other STRING");
		db.execSQL("ALTER TABLE " + USERTABLE_address + " ADD COLUMN other STRING");
		db.execSQL("ALTER TABLE " + USERTABLE_collect + " ADD COLUMN other STRING");
	}
}
