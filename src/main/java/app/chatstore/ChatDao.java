/*
 * Stores chat messages in m_chat for one account, with each row tied to a username. buildValues
 * and fillChat map ChatMessage to columns and back. Unlike the bottle mapping, neither one carries
 * a name field. Every method runs its SQL inside a BaseDao.execute callback, so a failure is
 * logged and returned as null, and execute closes the callback's cursor.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class ChatDao extends BaseDao {

	public static String tableName = "m_chat";
	public String account;

	public ChatDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	public static void readChat(ChatDao dao, Cursor cursor, ChatMessage chatMessage) {
		dao.fillChat(cursor, chatMessage);
	}

	public static ContentValues valuesOf(ChatDao dao, ChatMessage chat) {
		return dao.buildValues(chat);
	}

	// 把数据库的记录填充到消息对象
	private void fillChat(Cursor cursor, ChatMessage chat) {
		chat.setId(cursor.getInt(cursor.getColumnIndex("id")));
		chat.setUsername(cursor.getString(cursor.getColumnIndex("username")));
		chat.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		chat.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
		chat.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
		chat.setType(cursor.getInt(cursor.getColumnIndex("type")));
		chat.setTag(cursor.getInt(cursor.getColumnIndex("tag")));
		chat.setMediaStatus(cursor.getInt(cursor.getColumnIndex("mediastatus")));
		chat.setTip(cursor.getString(cursor.getColumnIndex("tip")));
		// The option column maps to the options field, and buildValues writes the same column
		// name.
		chat.setOptions(cursor.getString(cursor.getColumnIndex("option")));
	}

	// 从ChatMessage对象构造记录
	private ContentValues buildValues(ChatMessage chat) {
		ContentValues cv = new ContentValues();
		cv.put("username", chat.getUsername());
		cv.put("time", chat.getTime());
		cv.put("msg", chat.getMessage());
		cv.put("flag", chat.getFlag());
		cv.put("type", chat.getType());
		cv.put("mediastatus", chat.getMediaStatus());
		cv.put("tag", chat.getTag());
		cv.put("tip", chat.getTip());
		// id is left out, so an insert takes the table's id and updateById never changes an
		// existing one.
		cv.put("option", chat.getOptions());
		cv.put("account", account);
		return cv;
	}

	public Long insert(final ChatMessage chat) {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Long>() {
			@Override
			public Long run(SQLiteDatabase conn) {
				return conn.insert(tableName, null, valuesOf(ChatDao.this, chat));
			}
		});
	}

	/**
	 * Every message of this account with tag 2 goes back to tag 0 with an empty tip. Returns the
	 * number changed.
	 */
	public Integer clearAllTags() {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Integer>() {
			@Override
			public Integer run(SQLiteDatabase conn) {
				ContentValues cv = new ContentValues();
				cv.put("tag", "0");
				cv.put("tip", "");
				return conn.update(tableName, cv, "account=? and tag=2 ", new String[] { account });
			}
		});
	}

	/**
	 * Same reset, limited to one username within this account.
	 */
	public Integer clearTagsByUsername(final String username) {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Integer>() {
			@Override
			public Integer run(SQLiteDatabase conn) {
				ContentValues cv = new ContentValues();
				cv.put("tag", "0");
				cv.put("tip", "");
				return conn.update(tableName, cv, "account=? and username = ? and tag=2 ",
						new String[] { account, username });
			}
		});
	}

	public void deleteById(final int id) {
		execute(MODE_WRITE, new BaseDao.DbCallback<Void>() {
			@Override
			public Void run(SQLiteDatabase conn) {
				// Matches on id alone, without the account filter.
				conn.delete(tableName, "id = ? ", new String[] { "" + id });
				return null;
			}
		});
	}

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
				// Removes every message of this account, whatever the username, and returns how
				// many were deleted.
				return conn.delete(tableName, "account=?", new String[] { account });
			}
		});
	}

	public ChatMessage findByUsername(final String username) {
		return execute(MODE_READ, new BaseDao.DbCallback<ChatMessage>() {
			@Override
			public ChatMessage run(SQLiteDatabase conn) {
				// With no order clause, this returns whichever of the username's messages SQLite
				// yields first, not necessarily the latest.
				cursor = conn.query(tableName, null, " username = ? and account=?", new String[] { username, account },
						null, null, null);
				if (cursor.moveToFirst()) {
					ChatMessage chat = new ChatMessage();
					readChat(ChatDao.this, cursor, chat);
					return chat;
				}
				return null;
			}
		});
	}

	public List<ChatMessage> listBefore(final long time, final int limit, final String username) {
		return execute(MODE_READ, new BaseDao.DbCallback<List<ChatMessage>>() {
			@Override
			public List<ChatMessage> run(SQLiteDatabase conn) {
				// Returns one conversation's messages older than time, newest first, at most limit
				// of them. With time 5000 and limit 15 it returns up to 15 rows below 5000. The
				// smallest time in that page is the starting point for the next older page.
				cursor = conn.query(tableName, null, "time < ? and account=? and username=? ",
						new String[] { Long.toString(time), account, username }, null, null, " time desc", "" + limit);
				List<ChatMessage> ret = new ArrayList<ChatMessage>();
				while (cursor.moveToNext()) {
					ChatMessage chat = new ChatMessage();
					readChat(ChatDao.this, cursor, chat);
					ret.add(chat);
				}
				return ret;
			}
		});
	}

	public Integer updateById(final ChatMessage chat) {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Integer>() {
			@Override
			public Integer run(SQLiteDatabase conn) {
				// Matches on id alone and rewrites all mapped columns, including account from this
				// DAO. Null fields on chat become NULL in the row.
				return conn.update(tableName, valuesOf(ChatDao.this, chat), "id = ? ",
						new String[] { "" + chat.getId() });
			}
		});
	}
}
