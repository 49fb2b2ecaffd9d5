/*
 * Base class for the table DAOs. A subclass passes a callback to execute, which opens a readable
 * or writable database, runs the callback, and then closes both the connection and the shared
 * cursor field.
 */
package app.chatstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.Logger;

/**
 * 数据库操作的基类，包括回调函数<br>
 */
public abstract class BaseDao {
	private static final String TAG = "BaseDao";

	/** 读写模式 */
	public final static int MODE_READ = 0;
	public final static int MODE_WRITE = 1;

	public TaDatabaseHelper dbHelper;
	/**
	 * Callbacks that query store their cursor here. execute closes it after the callback returns,
	 * so all rows must be read before returning.
	 */
	public Cursor cursor;

	public BaseDao(Context context) {
		dbHelper = new TaDatabaseHelper(context);
	}

	public interface DbCallback<T> {
		T run(SQLiteDatabase conn);
	}

	// 打开数据库执行回调，出错时记录日志并返回null，最后关闭连接和游标
	public synchronized <T> T execute(int mode, DbCallback<T> callback) {
		T result = null;
		SQLiteDatabase conn = null;
		try {
			// A mode other than the two constants leaves conn null, which raises the exception
			// below; it is logged and null is returned.
			switch (mode) {
			case MODE_READ:
				conn = dbHelper.getReadableDatabase();
				break;
			case MODE_WRITE:
				conn = dbHelper.getWritableDatabase();
				break;
			}
			if (conn == null)
				throw new NullPointerException("SQLiteDatabase conn  is null");
			result = callback.run(conn);
		} catch (Exception e) {
			Logger.e(TAG, e);
		} finally {
			close(conn, cursor);
		}
		return result;
	}

	public static void closeCursor(Cursor cursor) {
		close(null, cursor);
	}

	public static void closeDatabase(SQLiteDatabase conn) {
		close(conn, null);
	}

	public static void close(SQLiteDatabase conn, Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
