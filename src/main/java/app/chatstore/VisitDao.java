/*
 * Records the chat sessions this account has visited in the m_visit table, one row per username,
 * holding name, time, unread count and state. fillVisit and buildValues map rows to and from
 * ChatSession. Lookups, updates and single deletes are keyed on username plus the DAO's account.
 * queryRecent returns the latest sixteen sessions.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatSession;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * 访问过的会话
 * 
 * 
 */
public class VisitDao extends BaseDao {

	public static String tableName = "m_visit";

	public String account;

	public VisitDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	/**
	 * Overwrites the fields of a ChatSession built by the caller; the query methods first
	 * construct it with an empty string.
	 */
	private void fillVisit(Cursor cursor, ChatSession chat) {
		chat.setUsername(cursor.getString(cursor.getColumnIndex("username")));
		chat.setName(cursor.getString(cursor.getColumnIndex("name")));
		chat.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		chat.setUnread(cursor.getInt(cursor.getColumnIndex("unread")));
		chat.setState(cursor.getInt(cursor.getColumnIndex("state")));
	}

	private ContentValues buildValues(ChatSession chat) {
		ContentValues values = new ContentValues();
		values.put("username", chat.getUsername());
		values.put("name", chat.getName());
		values.put("time", chat.getTime());
		values.put("unread", chat.getUnread());
		values.put("state", chat.getState());
		values.put("account", account);
		return values;

	}

	public Long insertVisit(final ChatSession chat) {
		return execute(MODE_WRITE, new DbCallback<Long>() {

			@Override
			public Long run(SQLiteDatabase conn) {
				return conn.insert(tableName, null, buildValues(chat));
			}
		});
	}

	public void deleteByUsername(final String username) {
		execute(MODE_WRITE, new DbCallback<Void>() {

			@Override
			public Void run(SQLiteDatabase conn) {
				conn.delete(tableName, "username = ? and account=?",
						new String[] { username, account });
				return null;
			}
		});
	}

	/**
	 * Passes no where clause, so visits of all accounts are removed, not only this account's.
	 */
	public Integer deleteAll() {
		return execute(MODE_WRITE, new DbCallback<Integer>() {

			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.delete(tableName, null, null);
			}
		});
	}

	/**
	 * Returns null when this account has no row for the username.
	 */
	public ChatSession queryByUsername(final String username) {
		return execute(MODE_READ, new DbCallback<ChatSession>() {

			@Override
			public ChatSession run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null, " username = ? and account=?", new String[] {
						username, account }, null, null, null);
				if (cursor.moveToFirst()) {
					ChatSession chat = new ChatSession("");
					readVisit(VisitDao.this, cursor, chat);
					return chat;
				}
				return null;
			}
		});
	}

	/**
	 * Caps the result at 16 rows, ordered from newest to oldest time; when fewer rows are stored,
	 * all of them come back.
	 */
	public List<ChatSession> queryRecent() {

		return execute(MODE_READ, new DbCallback<List<ChatSession>>() {

			@Override
			public List<ChatSession> run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null, "account=?",
						new String[] { account }, null, null, " time desc", "16");

				List<ChatSession> list = new ArrayList<ChatSession>();
				while (cursor.moveToNext()) {
					ChatSession chat = new ChatSession("");
					readVisit(VisitDao.this, cursor, chat);
					list.add(chat);
				}
				return list;
			}
		});
	}

	/**
	 * The row is found by chat.getUsername() and account, and all five mapped fields plus account
	 * are rewritten; returns 0 when no row matches.
	 */
	public Integer updateVisit(final ChatSession chat) {
		return execute(MODE_WRITE, new DbCallback<Integer>() {

			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.update(tableName, buildValues(chat), "username = ? and account=?",
						new String[] { chat.getUsername(), account });
			}
		});
	}

	public static void readVisit(VisitDao dao, Cursor cursor, ChatSession chat) {
		dao.fillVisit(cursor, chat);
	}

	public static ContentValues toValues(VisitDao dao, ChatSession chat) {
		return dao.buildValues(chat);
	}

}
