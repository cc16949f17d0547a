/*
 * Single SQLiteOpenHelper for the app's local database, built on the application context so it
 * holds no Activity. Creating and upgrading the database both run every statement in
 * TableConfig.TableSqlList. The data methods wrap getWritableDatabase calls. Only query catches
 * errors, returning null; insertL, execSQL, delete and update let exceptions reach the caller.
 */
package cn.dorneza.daydayup.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.dorneza.daydayup.util.LogUtil;

/**
 * 本地数据库（表见 TableConfig.TableSqlList）
 */
public class DBHelper extends SQLiteOpenHelper {

	private static DBHelper mInstance;

	private DBHelper(Context context) {
		super(context, TableConfig.DATABASE_NAME, null, TableConfig.DATABASE_VERSION);
	}

	/**
	 * 共享的实例
	 */
	public static synchronized DBHelper open(Context context) {
		if (mInstance == null) {
			mInstance = new DBHelper(context.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	/**
	 * 建表语句都是 IF NOT EXISTS：升级时只补建缺少的表，保留原有数据
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		for (String sql : TableConfig.TableSqlList) {
			db.execSQL(sql);
		}
	}

	/**
	 * 查询，出错时返回 null
	 */
	public Cursor query(String sql, String... args) {
		try {
			// Values in args fill the ? placeholders in sql. The caller owns the returned cursor
			// and must close it.
			return getWritableDatabase().rawQuery(sql, args);
		} catch (Exception e) {
			LogUtil.e("DBHelper query: " + e);
			return null;
		}
	}

	public long insertL(String table, ContentValues values) {
		// Returns the new row ID, or -1 if the insert fails.
		return getWritableDatabase().insert(table, null, values);
	}

	public void execSQL(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	/**
	 * 有记录被删除时返回 true
	 */
	public boolean delete(String table, String where, String[] args) {
		return getWritableDatabase().delete(table, where, args) > 0;
	}

	/**
	 * 有记录被修改时返回 true
	 */
	public boolean update(String table, ContentValues values, String where, String[] args) {
		return getWritableDatabase().update(table, values, where, args) > 0;
	}
}
