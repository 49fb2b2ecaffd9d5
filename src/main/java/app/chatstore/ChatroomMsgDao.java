/*
 * Keeps a log of raw message strings in the m_chatroom_msgs table, one msg column per row. It
 * supports inserting a message, wiping the table and reading the newest rows, each wrapped in a
 * ChatRecord. The account passed to the constructor is stored, but no statement here uses it.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.model.ChatRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * 聊天室消息
 * 
 * 
 */
public class ChatroomMsgDao extends BaseDao {

	public static String tableName = "m_chatroom_msgs";

	public String account;

	public ChatroomMsgDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	private ContentValues buildValues(String msg) {
		ContentValues values = new ContentValues();
		values.put("msg", msg);
		return values;

	}

	public Long insertMsg(final String msg) {
		return execute(MODE_WRITE, new DbCallback<Long>() {

			@Override
			public Long run(SQLiteDatabase conn) {
				return conn.insert(tableName, null, buildValues(msg));
			}
		});
	}

	public Integer deleteAll() {
		return execute(MODE_WRITE, new DbCallback<Integer>() {

			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.delete(tableName, null, null);
			}
		});
	}

	/**
	 * The id > -1 filter matches every non-negative id, so the result is simply the last limit
	 * rows by descending id. With ids 1 to 10 and limit=5, it returns ids 10 down to 6.
	 */
	public List<ChatRecord> queryLatest(final int limit) {
		return execute(MODE_READ, new DbCallback<List<ChatRecord>>() {

			@Override
			public List<ChatRecord> run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null,
						"id > ? ",
						new String[] { "-1" },
						null, null, " id desc", limit + "");

				List<ChatRecord> list = new ArrayList<ChatRecord>();
				while (cursor.moveToNext()) {
					list.add(new ChatRecord(cursor.getString(cursor.getColumnIndex("msg"))));
				}
				return list;
			}
		});

	}

	public static ContentValues toValues(ChatroomMsgDao dao, String msg) {
		return dao.buildValues(msg);
	}

}
