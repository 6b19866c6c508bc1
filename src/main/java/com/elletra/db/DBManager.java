/*
 * Wraps the app's local SQLite store, which holds three tables: a single profile row with id 0, a
 * list of saved addresses, and a list of collected ids. The constructor creates a DatabaseHelper
 * and keeps its handle in db, which every method shares. After closeDB, openDatabase must be
 * called before any other method. Each write runs in its own transaction, marked successful only
 * when the statement completes, so a thrown exception is printed, swallowed and rolled back.
 * Readers walk a Cursor by column position, skip column 0 (id), and close the cursor before
 * returning.
 */
package com.elletra.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elletra.entity.Address;
import com.elletra.entity.User;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

	/**
	 * Kept for the manager's whole life so openDatabase can get a fresh handle after closeDB.
	 */
	private DatabaseHelper helper;
	private SQLiteDatabase db;

	public DBManager(Context context) {
		helper = new DatabaseHelper(context);
		db = helper.getWritableDatabase();
		// db ends up holding the handle from getReadableDatabase; the writable call just before
		// opens the file first, creating or upgrading it through the helper if needed.
		db = helper.getReadableDatabase();
	}

	public void openDatabase() {
		db = helper.getWritableDatabase();
		db = helper.getReadableDatabase();
	}

	// 个人信息
	public User checkUser() {
		User u = new User();
		// Only the seeded row with id 0 is read; columns 1 to 8 follow the table order userid,
		// username, password, usertype, tel, headimg, company, updatetime.
		Cursor cursor = db.rawQuery("select * from " + DatabaseHelper.USERTABLE_user + " where id='0'", null);
		while (!cursor.isLast()) {
			cursor.moveToNext();
			try {
				String userid = cursor.getString(1);
				String username = cursor.getString(2);
				String password = cursor.getString(3);
				String usertype = cursor.getString(4);
				String tel = cursor.getString(5);
				String headimg = cursor.getString(6);
				String company = cursor.getString(7);
				String updatetime = cursor.getString(8);
				u.setUserId(userid);
				u.setUsername(username);
				u.setPassword(password);
				u.setUserType(usertype);
				u.setTel(tel);
				u.setHeadImg(headimg);
				u.setCompany(company);
				u.setUpdateTime(updatetime);
			} catch (Exception e) {
				System.out.println("查询类别异常：" + e.getMessage());
				// If any column fails to read, the partly filled user is discarded and the caller
				// receives null.
				u = null;
			}
		}
		cursor.close();
		return u;
	}

	/**
	 * Every profile column of row 0 is overwritten, so a caller changing one field should pass a
	 * fully filled User, for example one returned by checkUser.
	 */
	public void updateUser(User u) {
		db.beginTransaction();
		try {
			// null values are stored as the text "null"
			db.execSQL("update " + DatabaseHelper.USERTABLE_user
					+ " set username=?,password=?,usertype=?,userid=?,tel=?,headimg=?,company=?,updatetime=?"
					+ "where id='0'",
					new Object[] { String.valueOf(u.getUsername()), String.valueOf(u.getPassword()),
							String.valueOf(u.getUserType()), String.valueOf(u.getUserId()), String.valueOf(u.getTel()),
							String.valueOf(u.getHeadImg()), String.valueOf(u.getCompany()),
							String.valueOf(u.getUpdateTime()) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sets every profile column to an empty string but keeps row 0 itself, so checkUser and
	 * updateUser still find a row afterwards.
	 */
	public void ClearUser() {
		db.beginTransaction();
		try {
			db.execSQL("update " + DatabaseHelper.USERTABLE_user + " set username='" + "" + "',password='" + ""
					+ "'," + "usertype='" + "" + "',userid='" + "" + "',tel='" + "" + "',headimg='" + "" + "',company='"
					+ "" + "',updatetime='" + "" + "'" + "where id='0'");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * key goes into the SQL text as the column name, so it must name a user_table column; only
	 * value is bound. An unknown column makes execSQL throw, which is printed and rolled back.
	 */
	public void updateUserKey(String key, String value) {
		db.beginTransaction();
		try {
			db.execSQL("update " + DatabaseHelper.USERTABLE_user + " set " + key + "=?" + " where id='0'",
					new Object[] { String.valueOf(value) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	// 地址
	public void insertAddress(String sheng, String shi, String detail) {
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			// Values are trimmed before storing. A null argument throws at trim inside the try, so
			// nothing is inserted; duplicate addresses are accepted because the table has no
			// unique constraint.
			cv.put("sheng", sheng.trim());
			cv.put("shi", shi.trim());
			cv.put("detail", detail.trim());
			db.insert("address_table", null, cv);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public void deleteAddress(String sheng, String shi, String detail) {
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("sheng", sheng.trim());
			cv.put("shi", shi.trim());
			cv.put("detail", detail.trim());
			// A row is removed only when all three columns match, and every matching duplicate
			// goes. detail is trimmed before binding, while sheng and shi are bound as passed.
			db.execSQL("delete from address_table where sheng=? and shi=? and detail =?",
					new Object[] { sheng, shi, detail.trim() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public List<Address> checkAllAddress() {
		List<Address> list = new ArrayList<Address>();
		// Ordering by id DESC returns the most recently inserted address first.
		Cursor cursor = db.rawQuery("select * from address_table ORDER BY id DESC", null);
		while (cursor.moveToNext()) {
			try {
				String sheng = cursor.getString(1);
				String shi = cursor.getString(2);
				String detail = cursor.getString(3);
				Address ad = new Address();
				ad.setSheng(sheng);
				ad.setShi(shi);
				ad.setDetail(detail);
				list.add(ad);
			} catch (Exception e) {
				System.out.println("数据库异常：" + e.getMessage());
				// Any read failure turns the whole result into null rather than a partial list; an
				// empty table yields an empty list.
				list = null;
				break;
			}
		}
		cursor.close();
		return list;
	}

	public void DeleteAddress(String detail) {

		db.beginTransaction();
		try {
			// Matches on detail alone, so every address with that detail is removed whatever its
			// sheng and shi.
			db.delete("address_table", "detail=?", new String[] { detail });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	// 收藏
	public void insertCollect(String collectid) {
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("collectid", collectid);
			// The same collectid can be stored more than once; DeleteCollect later removes every
			// copy.
			db.insert("collect_table", null, cv);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("update异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public void DeleteCollect(String collectid) {
		db.beginTransaction();
		try {
			db.execSQL("delete from collect_table where collectid=?", new Object[] { collectid });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("数据库异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public void DeleteAllCollect() {
		db.beginTransaction();
		try {
			// Empties collect_table, but SQLite keeps the autoincrement counter, so later ids keep
			// rising from where they were.
			db.execSQL("delete from collect_table");
			db.setTransactionSuccessful();
		} catch (Exception e) {
			System.out.println("数据库异常：" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public List<String> checkAllCollect() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = db.rawQuery("select * from collect_table ORDER BY id DESC", null);
		while (cursor.moveToNext()) {
			try {
				// Column 1 is collectid; results come newest first and are returned as plain
				// strings.
				String id = cursor.getString(1);
				list.add(id);
			} catch (Exception e) {
				System.out.println("数据库异常：" + e.getMessage());
				list = null;
				break;
			}
		}
		cursor.close();
		return list;
	}

	public void closeDB() {
		// Other methods need openDatabase to run again before they can use db.
		db.close();
	}

}
