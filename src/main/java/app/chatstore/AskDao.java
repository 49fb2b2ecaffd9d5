/*
 * Keeps one conversation summary per username in m_ask, scoped to the account given at
 * construction. Every write stamps that account, and every lookup, update and delete filters on
 * it. buildValues and fillAsk are the two directions of one column mapping, and the static readAsk
 * and valuesOf helpers let the anonymous callbacks reach them. Each method does its work inside a
 * BaseDao.execute callback, so a failure comes back as null instead of an exception.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatSession2;

import java.util.ArrayList;
import java.util.List;

public class AskDao extends BaseDao {

	public static String tableName = "m_ask";
	/**
	 * Owner key for every row this instance touches; instances built with different accounts see
	 * separate sets of rows.
	 */
	public String account;

	public AskDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	public static void readAsk(AskDao dao, Cursor cursor, ChatSession2 chatSession) {
		dao.fillAsk(cursor, chatSession);
	}

	public static ContentValues valuesOf(AskDao dao, ChatSession2 chatSession) {
		return dao.buildValues(chatSession);
	}

	// 从ChatSession2对象构造记录
	private ContentValues buildValues(ChatSession2 chatSession) {
		ContentValues cv = new ContentValues();
		cv.put("username", chatSession.getUsername());
		cv.put("name", chatSession.getName());
		cv.put("lastmsg", chatSession.getLastMsg());
		cv.put("time", chatSession.getTime());
		cv.put("unread", chatSession.getUnread());
		// The account comes from the DAO, not from the session object, so a session is always
		// stored under this instance's account.
		cv.put("account", account);
		cv.put("age", chatSession.getAge());
		cv.put("height", chatSession.getHeight());
		cv.put("area", chatSession.getArea());
		cv.put("hasqa", chatSession.getHasQa());
		cv.put("gold", chatSession.getGold());
		return cv;
	}

	// 把数据库的记录填充到会话对象
	private void fillAsk(Cursor cursor, ChatSession2 chatSession) {
		chatSession.setUsername(cursor.getString(cursor.getColumnIndex("username")));
		chatSession.setName(cursor.getString(cursor.getColumnIndex("name")));
		chatSession.setLastMsg(cursor.getString(cursor.getColumnIndex("lastmsg")));
		chatSession.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		chatSession.setUnread(cursor.getInt(cursor.getColumnIndex("unread")));
		chatSession.setAge(cursor.getString(cursor.getColumnIndex("age")));
		chatSession.setHeight(cursor.getString(cursor.getColumnIndex("height")));
		chatSession.setArea(cursor.getString(cursor.getColumnIndex("area")));
		chatSession.setHasQa(cursor.getInt(cursor.getColumnIndex("hasqa")));
		chatSession.setGold(cursor.getInt(cursor.getColumnIndex("gold")));
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails. Nothing checks first for an
	 * existing row with the same username.
	 */
	public Long insert(final ChatSession2 chatSession) {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Long>() {
			@Override
			public Long run(SQLiteDatabase conn) {
				return conn.insert(tableName, null, valuesOf(AskDao.this, chatSession));
			}
		});
	}

	/**
	 * Returns nothing, so the caller cannot tell whether a row was removed or the call failed.
	 */
	public void deleteByUsername(final String username) {
		execute(MODE_WRITE, new BaseDao.DbCallback<Void>() {
			@Override
			public Void run(SQLiteDatabase conn) {
				conn.delete(tableName, "username = ? and account=?", new String[] { username, account });
				return null;
			}
		});
	}

	public Integer deleteAll() {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Integer>() {
			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.delete(tableName, "account=?", new String[] { account });
			}
		});
	}

	public ChatSession2 findByUsername(final String username) {
		return execute(MODE_READ, new BaseDao.DbCallback<ChatSession2>() {
			@Override
			public ChatSession2 run(SQLiteDatabase conn) {
				// With no order clause, if several rows share the username, the one returned is
				// whichever SQLite yields first.
				cursor = conn.query(tableName, null, " username = ? and account=?", new String[] { username, account },
						null, null, null);
				if (cursor.moveToFirst()) {
					ChatSession2 chatSession = new ChatSession2();
					readAsk(AskDao.this, cursor, chatSession);
					return chatSession;
				}
				return null;
			}
		});
	}

	public List<ChatSession2> listRecent() {
		return execute(MODE_READ, new BaseDao.DbCallback<List<ChatSession2>>() {
			@Override
			public List<ChatSession2> run(SQLiteDatabase conn) {
				// Newest first by time, and the limit argument caps the result at 100 rows.
				cursor = conn.query(tableName, null, "account=?", new String[] { account }, null, null, " time desc",
						"100");
				List<ChatSession2> ret = new ArrayList<ChatSession2>();
				while (cursor.moveToNext()) {
					ChatSession2 chatSession = new ChatSession2();
					readAsk(AskDao.this, cursor, chatSession);
					ret.add(chatSession);
				}
				return ret;
			}
		});
	}

	/**
	 * Rewrites every mapped column of the row matching the session's username and this account. It
	 * returns the count of changed rows, so 0 means no such row existed.
	 */
	public Integer update(final ChatSession2 chatSession) {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Integer>() {
			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.update(tableName, valuesOf(AskDao.this, chatSession), "username = ? and account=?",
						new String[] { chatSession.getUsername(), account });
			}
		});
	}
}
