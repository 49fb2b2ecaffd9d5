/*
 * Caches meeting invitations in the m_meet table, one row per meetid and account, with the whole
 * UserGroup stored as JSON text. buildValues derives the state and flag columns from the group's
 * users. fromCursor rebuilds a group from that JSON and then puts state and flag back into it, so
 * the stored columns override whatever the JSON held. Reads filter by account and flag and come
 * back in descending meetid order.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.JsonItem;
import app.model.UserGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * 邀约会表
 * 
 * 
 */
public class MeetDao extends BaseDao {

	public static String tableName = "m_meet";

	public String account;

	public MeetDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	private UserGroup fromCursor(Cursor cursor) {
		UserGroup group = new UserGroup(cursor.getString(
				cursor.getColumnIndex("json")));
		group.put("state", cursor.getInt(cursor.getColumnIndex("state")));
		group.put("flag", cursor.getInt(cursor.getColumnIndex("flag")));
		return group;
	}

	private ContentValues buildValues(UserGroup meet) {
		// Starts from the group's own state and forces it to 1 when this account appears in
		// getUsers(). Flag is 0 when getUser() is this account and 1 otherwise. For example, a
		// group with state 0 that lists this account among its users and whose user is someone
		// else is stored with state 1 and flag 1.
		int state = meet.getInt("state");
		ContentValues values = new ContentValues();
		values.put("meetid", meet.getInt("id"));
		values.put("account", account);
		values.put("dateline", meet.getString("dateline"));
		for (JsonItem item : meet.getUsers()) {
			if (item.getString("username").equals(account)) {
				state = 1;
			}
		}
		values.put("state", state);
		values.put("flag", meet.getUser().getString("username")
				.equals(account) ? 0 : 1);
		values.put("json", meet.toString());
		return values;

	}

	public Long insertMeet(final UserGroup group) {
		return execute(MODE_WRITE, new DbCallback<Long>() {

			@Override
			public Long run(SQLiteDatabase conn) {
				return conn.insert(tableName, null, buildValues(group));
			}
		});
	}

	/**
	 * Removes this account's rows with the flag.
	 */
	public void deleteByFlag(final int flag) {
		execute(MODE_WRITE, new DbCallback<Void>() {

			@Override
			public Void run(SQLiteDatabase conn) {
				conn.delete(tableName, "flag = ? and account=?", new String[] { "" + flag, account });
				return null;
			}
		});
	}

	/**
	 * Null where clause: removes rows of every account, not just this one.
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
	 * Returns at most limit groups of this account that carry the flag, highest meetid first; the
	 * time argument plays no part in the query.
	 */
	public List<UserGroup> queryByFlag(final long time, final int limit,
			final int flag) {
		return execute(MODE_READ, new DbCallback<List<UserGroup>>() {

			@Override
			public List<UserGroup> run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null,
						"account=? and flag = ?", new String[] { account,
								flag + "" }, null, null, " meetid desc", limit
								+ "");

				List<UserGroup> list = new ArrayList<UserGroup>();
				while (cursor.moveToNext()) {
					UserGroup group = readMeet(MeetDao.this, cursor);
					list.add(group);
				}
				return list;
			}
		});

	}

	/**
	 * Matched by meetid against the group's id, within this account. buildValues recomputes
	 * state and flag on every update.
	 */
	public Integer updateMeet(final UserGroup group) {
		return execute(MODE_WRITE, new DbCallback<Integer>() {

			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.update(tableName, buildValues(group), "meetid = ? and account=?",
						new String[] { group.getString("id"), account });
			}
		});
	}

	public static UserGroup readMeet(MeetDao dao, Cursor cursor) {
		return dao.fromCursor(cursor);
	}

	public static ContentValues toValues(MeetDao dao, UserGroup group) {
		return dao.buildValues(group);
	}

}
