/*
 * Tracks the conversation partners of one account in the m_ta table, one row per partner username.
 * Each row holds the partner's name, last message, time, unread count and profile fields. fillTa
 * and buildValues map between rows and ChatSession2. Every query, update and delete filters on the
 * DAO's account. queryRecentWithAdmin builds a recent-partners list and adds an entry for the
 * admin user when the table has none.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatSession2;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * 发起会话好友
 * 
 * 
 */
public class TaDao extends BaseDao {

	public static String tableName = "m_ta";

	public String account;

	public TaDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	private void fillTa(Cursor cursor, ChatSession2 ta) {
		ta.setUsername(cursor.getString(cursor.getColumnIndex("username")));
		ta.setName(cursor.getString(cursor.getColumnIndex("name")));
		ta.setLastMsg(cursor.getString(cursor.getColumnIndex("lastmsg")));
		ta.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		ta.setUnread(cursor.getInt(cursor.getColumnIndex("unread")));
		ta.setAge(cursor.getString(cursor.getColumnIndex("age")));
		ta.setHeight(cursor.getString(cursor.getColumnIndex("height")));
		ta.setArea(cursor.getString(cursor.getColumnIndex("area")));
		ta.setHasQa(cursor.getInt(cursor.getColumnIndex("hasqa")));
	}

	/**
	 * No id column is written; rows are identified by username plus account, which is what
	 * updateTa and deleteByUsername match on.
	 */
	private ContentValues buildValues(ChatSession2 ta) {
		ContentValues values = new ContentValues();
		values.put("username", ta.getUsername());
		values.put("name", ta.getName());
		values.put("lastmsg", ta.getLastMsg());
		values.put("time", ta.getTime());
		values.put("unread", ta.getUnread());
		values.put("account", account);
		values.put("age", ta.getAge());
		values.put("height", ta.getHeight());
		values.put("area", ta.getArea());
		values.put("hasqa", ta.getHasQa());
		return values;

	}

	public Long insertTa(final ChatSession2 ta) {
		return execute(MODE_WRITE, new DbCallback<Long>() {

			@Override
			public Long run(SQLiteDatabase conn) {
				return conn.insert(tableName, null, buildValues(ta));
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
	 * Removes every row of this account.
	 */
	public Integer deleteAll() {
		return execute(MODE_WRITE, new DbCallback<Integer>() {

			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.delete(tableName, "account=?", new String[] { account });
			}
		});
	}

	/**
	 * Returns null when this account has no row for the username.
	 */
	public ChatSession2 queryByUsername(final String username) {
		return execute(MODE_READ, new DbCallback<ChatSession2>() {

			@Override
			public ChatSession2 run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null, " username = ? and account=?", new String[] {
						username, account }, null, null, null);
				if (cursor.moveToFirst()) {
					ChatSession2 ta = new ChatSession2();
					readTa(TaDao.this, cursor, ta);
					return ta;
				}
				return null;
			}
		});
	}

	/**
	 * Reads at most 100 of this account's rows, latest time first, and records while copying
	 * whether any of them has the username admin.
	 */
	public List<ChatSession2> queryRecentWithAdmin() {

		return execute(MODE_READ, new DbCallback<List<ChatSession2>>() {

			@Override
			public List<ChatSession2> run(SQLiteDatabase conn) {
				cursor = conn
						.query(tableName, null, "account=?", new String[] { account },
								null, null, " time desc", "100");

				List<ChatSession2> list = new ArrayList<ChatSession2>();
				boolean hasAdmin = false;
				while (cursor.moveToNext()) {
					ChatSession2 ta = new ChatSession2();
					readTa(TaDao.this, cursor, ta);
					if(ta.getUsername().equals("admin"))
						hasAdmin = true;
					list.add(ta);
				}
			// 列表中总是包含 admin 会话
			if(!hasAdmin){
				// The added admin entry goes after the sorted rows, carries the current time and a
				// blank last message, and is not written to the table. With 100 stored rows and no
				// admin among them, the list holds 101 entries.
				ChatSession2 ta = new ChatSession2();
				ta.setUsername("admin");
				ta.setName("恋爱漂流瓶");
				ta.setLastMsg("  ");
				ta.setTime(System.currentTimeMillis());
				list.add(ta);
			}
				return list;
			}
		});
	}

	/**
	 * The row is matched on ta.getUsername(), so this call cannot change a partner's username;
	 * returns the number of rows updated.
	 */
	public Integer updateTa(final ChatSession2 ta) {
		return execute(MODE_WRITE, new DbCallback<Integer>() {

			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.update(tableName, buildValues(ta), "username = ? and account=?",
						new String[] { ta.getUsername(), account });
			}
		});
	}

	/**
	 * Static bridge to the private fillTa, used by the query callbacks.
	 */
	public static void readTa(TaDao dao, Cursor cursor, ChatSession2 ta) {
		dao.fillTa(cursor, ta);
	}

	public static ContentValues toValues(TaDao dao, ChatSession2 ta) {
		return dao.buildValues(ta);
	}

}
