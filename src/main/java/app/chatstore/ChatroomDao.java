/*
 * Stores and reads chat-room messages in the m_chatroom table for one account. buildValues turns a
 * ChatMessage into column values and stamps in the account given to the constructor. fillChat
 * copies a cursor row back into a ChatMessage. The public statics readChat and toValues give
 * outside access to these two private mappers. Every public operation wraps its SQL in a
 * DbCallback passed to the inherited execute, in read or write mode. Queries and most writes
 * filter by account, but deleteById and updateChat match on id alone and deleteAll matches no
 * column at all.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * 聊天室聊天消息
 * 
 * 
 */
public class ChatroomDao extends BaseDao {

	public static String tableName = "m_chatroom";

	/**
	 * Account written into every row by buildValues, and used as a filter by clearTags,
	 * clearTagsForUser, deleteByUsername and both queries.
	 */
	public String account;

	public ChatroomDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	/**
	 * Columns are looked up by name with getColumnIndex, so the cursor must include every column
	 * named here; the queries pass null, which selects all of them. The account, chatroomid and
	 * top columns that buildValues writes are not copied back into the message.
	 */
	private void fillChat(Cursor cursor, ChatMessage chat) {

		chat.setId(cursor.getInt(cursor.getColumnIndex("id")));
		chat.setUsername(cursor.getString(cursor.getColumnIndex("username")));
		chat.setTime(cursor.getLong(cursor.getColumnIndex("time")));
		chat.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
		chat.setFlag(cursor.getInt(cursor.getColumnIndex("flag")));
		chat.setType(cursor.getInt(cursor.getColumnIndex("type")));
		chat.setTag(cursor.getInt(cursor.getColumnIndex("tag")));
		chat.setTip(cursor.getString(cursor.getColumnIndex("tip")));
		chat.setName(cursor.getString(cursor.getColumnIndex("name")));
		chat.setOptions(cursor.getString(cursor.getColumnIndex("option")));
		chat.setParts(cursor.getString(cursor.getColumnIndex("parts")));
		chat.setSex(cursor.getInt(cursor.getColumnIndex("sex")));

	}

	/**
	 * Serves both insert and update. The id column is never set, so an update leaves the row id as
	 * it was. The parts column takes getPartsOrDefault rather than the plain getter.
	 */
	private ContentValues buildValues(ChatMessage chat) {
		ContentValues values = new ContentValues();
		values.put("username", chat.getUsername());
		values.put("time", chat.getTime());
		values.put("msg", chat.getMessage());
		values.put("flag", chat.getFlag());
		values.put("type", chat.getType());
		values.put("tag", chat.getTag());
		values.put("tip", chat.getTip());
		values.put("account", account);
		values.put("name", chat.getName());
		values.put("chatroomid", chat.getRoom());
		values.put("option", chat.getOptions());
		values.put("sex", chat.getSex());
		values.put("parts", chat.getPartsOrDefault());
		values.put("top", chat.getTop());
		return values;

	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public Long insertChat(final ChatMessage chat) {
		return execute(MODE_WRITE, new DbCallback<Long>() {

			@Override
			public Long run(SQLiteDatabase conn) {
				return conn.insert(tableName, null, buildValues(chat));
			}
		});
	}

	/**
	 * Sets tag to 0 and empties tip on every row of this account whose tag is 2, and returns how
	 * many rows changed. Rows with any other tag are left untouched.
	 */
	public Integer clearTags() {
		return execute(MODE_WRITE, new DbCallback<Integer>() {

			@Override
			public Integer run(SQLiteDatabase conn) {
				ContentValues values = new ContentValues();
				values.put("tag", "0");
				values.put("tip", "");
				return conn.update(tableName, values,
						"account=? and tag=2 ", new String[] { account });
			}
		});
	}

	/**
	 * Same reset as clearTags, narrowed to rows whose username column equals the given name.
	 */
	public Integer clearTagsForUser(final String username) {
		return execute(MODE_WRITE, new DbCallback<Integer>() {

			@Override
			public Integer run(SQLiteDatabase conn) {
				ContentValues values = new ContentValues();
				values.put("tag", "0");
				values.put("tip", "");
				return conn.update(
						tableName,
						values,
						"account=? and username = ? and tag=2 ",
						new String[] { account, username});
			}
		});
	}

	/**
	 * Deletes by primary id only, without the account filter that deleteByUsername applies.
	 */
	public void deleteById(final int id) {
		execute(MODE_WRITE, new DbCallback<Void>() {

			@Override
			public Void run(SQLiteDatabase conn) {
				conn.delete(tableName, "id = ? ", new String[] { id + "" });
				return null;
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
	 * Passes a null where clause, so rows of all accounts are removed; returns the number deleted.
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
	 * Pages backwards through one room's history: rows strictly older than time, newest first, at
	 * most limit of them. For example, time=1000 and limit=20 returns up to 20 rows with time
	 * below 1000. Passing the oldest returned time fetches the next page, but rows that share
	 * exactly that timestamp are skipped.
	 */
	public List<ChatMessage> queryBefore(final long time, final int limit,
			final int room) {
		return execute(MODE_READ, new DbCallback<List<ChatMessage>>() {

			@Override
			public List<ChatMessage> run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null,
						"time < ? and account=? and chatroomid=? ",
						new String[] { Long.toString(time), account, room + "" },
						null, null, " time desc", limit + "");

				List<ChatMessage> list = new ArrayList<ChatMessage>();
				while (cursor.moveToNext()) {
					ChatMessage chat = new ChatMessage();
					readChat(ChatroomDao.this, cursor, chat);
					list.add(chat);
				}
				return list;
			}
		});

	}
	
	/**
	 * Returns this room's rows with top=1, newest first, capped at limit; the time argument plays
	 * no part in the query.
	 */
	public List<ChatMessage> queryTop(final long time, final int limit,
			final int room) {
		return execute(MODE_READ, new DbCallback<List<ChatMessage>>() {

			@Override
			public List<ChatMessage> run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null,
						"account=? and chatroomid=? and top=1 ",
						new String[] { account, room + "" },
						null, null, " time desc", limit + "");

				List<ChatMessage> list = new ArrayList<ChatMessage>();
				while (cursor.moveToNext()) {
					ChatMessage chat = new ChatMessage();
					readChat(ChatroomDao.this, cursor, chat);
					list.add(chat);
				}
				return list;
			}
		});

	}

	/**
	 * Rewrites every mapped column of the row whose id equals chat.getId(), including the account
	 * from this DAO. Returns the number of rows updated, which is 0 when no id matches.
	 */
	public Integer updateChat(final ChatMessage chat) {
		return execute(MODE_WRITE, new DbCallback<Integer>() {

			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.update(tableName, buildValues(chat), "id = ? ",
						new String[] { "" + chat.getId() });
			}
		});
	}

	/**
	 * Static bridge to the private fillChat; the query callbacks call it with ChatroomDao.this.
	 */
	public static void readChat(ChatroomDao dao, Cursor cursor, ChatMessage chat) {
		dao.fillChat(cursor, chat);
	}

	public static ContentValues toValues(ChatroomDao dao, ChatMessage chat) {
		return dao.buildValues(chat);
	}

}
