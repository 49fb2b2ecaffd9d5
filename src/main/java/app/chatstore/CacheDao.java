/*
 * Keeps JSON text in m_cache, with a string key, a time and the owning account. Lookups, updates
 * and key deletes filter on the account set at construction, while deleteAll clears the table for
 * every account. Reads and writes share one column mapping through fillCache and buildValues. Each
 * call runs in a BaseDao.execute callback that turns failures into null.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.CacheEntry;

public class CacheDao extends BaseDao {

	public static String tableName = "m_cache";
	public String account;

	public CacheDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	public static void readCache(CacheDao dao, Cursor cursor, CacheEntry cache) {
		dao.fillCache(cursor, cache);
	}

	public static ContentValues valuesOf(CacheDao dao, CacheEntry cache) {
		return dao.buildValues(cache);
	}

	// 把数据库的记录填充到缓存对象
	private void fillCache(Cursor cursor, CacheEntry cache) {
		cache.setKey(cursor.getString(cursor.getColumnIndex("key")));
		// The JSON text lives in a column named josn, and buildValues writes the same name, so
		// both places must change together.
		cache.setJson(cursor.getString(cursor.getColumnIndex("josn")));
		cache.setTime(cursor.getLong(cursor.getColumnIndex("time")));
	}

	// 从CacheEntry对象构造记录
	private ContentValues buildValues(CacheEntry cache) {
		ContentValues cv = new ContentValues();
		cv.put("key", cache.getKey());
		cv.put("josn", cache.getJson());
		cv.put("time", cache.getTime());
		cv.put("account", account);
		return cv;
	}

	/**
	 * Adds a row without checking for an existing key. If duplicates exist, findByKey returns
	 * whichever matching row SQLite yields first.
	 */
	public Long insert(final CacheEntry cache) {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Long>() {
			@Override
			public Long run(SQLiteDatabase conn) {
				return conn.insert(tableName, null, valuesOf(CacheDao.this, cache));
			}
		});
	}

	public void deleteByKey(final String key) {
		execute(MODE_WRITE, new BaseDao.DbCallback<Void>() {
			@Override
			public Void run(SQLiteDatabase conn) {
				conn.delete(tableName, "account=? and key = ?", new String[] { account, key });
				return null;
			}
		});
	}

	public Integer deleteAll() {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Integer>() {
			@Override
			public Integer run(SQLiteDatabase conn) {
				// A null where clause removes the cached entries of every account, not only this
				// one.
				return conn.delete(tableName, null, null);
			}
		});
	}

	public CacheEntry findByKey(final String key) {
		return execute(MODE_READ, new BaseDao.DbCallback<CacheEntry>() {
			@Override
			public CacheEntry run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null, " key = ? and account=?", new String[] { key, account }, null,
						null, null);
				if (cursor.moveToFirst()) {
					CacheEntry cache = new CacheEntry();
					readCache(CacheDao.this, cursor, cache);
					return cache;
				}
				return null;
			}
		});
	}

	/**
	 * Returns the number of rows rewritten; 0 means no row exists for this key and account.
	 */
	public Integer update(final CacheEntry cache) {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Integer>() {
			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.update(tableName, valuesOf(CacheDao.this, cache), "key = ? and account=?",
						new String[] { cache.getKey(), account });
			}
		});
	}
}
