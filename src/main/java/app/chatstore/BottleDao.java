/*
 * Stores bottle messages in m_bottle, mapping ChatMessage fields to columns with buildValues for
 * writes and fillChat for reads. Rows carry the owning account. Most statements filter on it, but
 * deleteById, deleteAll and updateById match without it. The tag methods set rows whose tag is 2
 * back to tag 0 with an empty tip. All work runs inside BaseDao.execute callbacks, so errors are
 * logged and become null results.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class BottleDao extends BaseDao {

	public static String tableName = "m_bottle";
	public String account;

	public BottleDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	public static void readBottle(BottleDao dao, Cursor cursor, ChatMessage chatMessage) {
		dao.fillChat(cursor, chatMessage);
	}

	public static ContentValues valuesOf(BottleDao dao, ChatMessage chat) {
		return dao.buildValues(chat);
	}

	// 把数据库的记录填充到消息对象
	private void fillChat(Cursor cursor, ChatMessage chat) {
		chat.setId(cursor.getInt(cursor.getColumnIndex("id")));
		chat.setUsername(cursor.getString(cursor.getColumnIndex("username")));
		chat.setName(cursor.getString(cursor.getColumnIndex("name")));
		chat.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		chat.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
		chat.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
		chat.setType(cursor.getInt(cursor.getColumnIndex("type")));
		chat.setTag(cursor.getInt(cursor.getColumnIndex("tag")));
		chat.setTip(cursor.getString(cursor.getColumnIndex("tip")));
	}

	// 从ChatMessage对象构造记录
	private ContentValues buildValues(ChatMessage chat) {
		// id is not written, so inserts take the id the table gives. updateById uses id only in
		// its where clause.
		ContentValues cv = new ContentValues();
		cv.put("username", chat.getUsername());
		cv.put("name", chat.getName());
		cv.put("time", chat.getTime());
		cv.put("msg", chat.getMessage());
		cv.put("flag", chat.getFlag());
		cv.put("type", chat.getType());
		cv.put("tag", chat.getTag());
		cv.put("tip", chat.getTip());
		cv.put("account", account);
		return cv;
	}

	public Long insert(final ChatMessage chat) {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Long>() {

			@Override
			public Long run(SQLiteDatabase conn) {
				return conn.insert(tableName, null, valuesOf(BottleDao.this, chat));
			}
		});
	}

	public Integer clearAllTags() {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Integer>() {
			@Override
			public Integer run(SQLiteDatabase conn) {
				ContentValues cv = new ContentValues();
				// Only this account's rows with tag 2 change, to tag 0 with an empty tip. Returns
				// the number of rows changed.
				cv.put("tag", "0");
				cv.put("tip", "");
				return conn.update(tableName, cv, "account=? and tag=2 ", new String[] { account });
			}
		});
	}

	public Integer clearTagsByUsername(final String username) {
		return execute(MODE_WRITE, new BaseDao.DbCallback<Integer>() {
			@Override
			public Integer run(SQLiteDatabase conn) {
				ContentValues cv = new ContentValues();
				cv.put("tag", "0");
				cv.put("tip", "");
				// Same reset as clearAllTags, narrowed to one username.
				return conn.update(tableName, cv, "account=? and username = ? and tag=2 ",
						new String[] { account, username });
			}
		});
	}

	public void deleteById(final int id) {
		execute(MODE_WRITE, new BaseDao.DbCallback<Void>() {
			@Override
			public Void run(SQLiteDatabase conn) {
				// Matches on row id alone, so the row is removed whatever account owns it.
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
				// A null where clause removes every row in the table, for all accounts.
				return conn.delete(tableName, null, null);
			}
		});
	}

	public ChatMessage findByUsername(final String username) {
		return execute(MODE_READ, new BaseDao.DbCallback<ChatMessage>() {
			@Override
			public ChatMessage run(SQLiteDatabase conn) {
				// With no order clause, among several rows for the username the one returned is
				// whichever SQLite yields first.
				cursor = conn.query(tableName, null, " username = ? and account=?", new String[] { username, account },
						null, null, null);
				if (cursor.moveToFirst()) {
					ChatMessage chat = new ChatMessage();
					readBottle(BottleDao.this, cursor, chat);
					return chat;
				}
				return null;
			}
		});
	}

	public List<ChatMessage> listBefore(final long time, final int limit) {
		return execute(MODE_READ, new BaseDao.DbCallback<List<ChatMessage>>() {
			@Override
			public List<ChatMessage> run(SQLiteDatabase conn) {
				// Returns rows strictly older than time, newest first, at most limit of them. For
				// time 1000 and limit 20 it returns up to 20 rows with time below 1000. Passing
				// the smallest time of that page then fetches the next older page.
				cursor = conn.query(tableName, null, "time < ? and account=?",
						new String[] { Long.toString(time), account }, null, null, " time desc", "" + limit);
				List<ChatMessage> ret = new ArrayList<ChatMessage>();
				while (cursor.moveToNext()) {
					ChatMessage chat = new ChatMessage();
					readBottle(BottleDao.this, cursor, chat);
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
				// Matches on id alone, without the account filter; every column from buildValues
				// is rewritten, so null fields on chat become NULL.
				return conn.update(tableName, valuesOf(BottleDao.this, chat), "id = ? ", new String[] { "" + chat.getId() });
			}
		});
	}
}
