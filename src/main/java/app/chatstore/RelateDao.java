/*
 * Stores relationship records between an account and other users in the m_relate table, one row
 * per username and account pair. buildValues and fillRelate map a UserRelation to and from its
 * columns. queryByUsername, insertRelate and updateRelate read or write the row for one username
 * under the DAO's account.
 */
package app.chatstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.UserRelation;

/**
 * 
 * 
 * 人际关系表
 * 
 * 
 */
public class RelateDao extends BaseDao {

	public static String tableName = "m_relate";

	public String account;

	public RelateDao(Context context, String account) {
		super(context);
		this.account = account;
	}

	private UserRelation fillRelate(Cursor cursor, UserRelation relate) {

		relate.setUsername(cursor.getString(cursor.getColumnIndex("username")));
		relate.setAccount(cursor.getString(cursor.getColumnIndex("account")));
		relate.setShield(cursor.getString(cursor.getColumnIndex("shield")));
		relate.setPraise(cursor.getInt(cursor.getColumnIndex("praise")));
		relate.setAttention(cursor.getInt(cursor.getColumnIndex("attention")));
		relate.setObtainPhoto(cursor.getInt(cursor
				.getColumnIndex("obtain_photo")));
		relate.setSendMsgCount(cursor.getInt(cursor
				.getColumnIndex("sendmsg_count")));
		relate.setThemeUrl(cursor.getString(cursor.getColumnIndex("themeurl")));
		return relate;

	}

	/**
	 * The account column comes from relate.getAccount(), not from this DAO's field. A relation
	 * whose account differs from the DAO's is therefore written under that other account, and
	 * queryByUsername and updateRelate, which filter on the DAO's account, will not match it.
	 */
	private ContentValues buildValues(UserRelation relate) {
		ContentValues values = new ContentValues();
		values.put("username", relate.getUsername());
		values.put("account", relate.getAccount());
		values.put("shield", relate.getShield());
		values.put("praise", relate.getPraise());
		values.put("attention", relate.getAttention());
		values.put("obtain_photo", relate.getObtainPhoto());
		values.put("sendmsg_count", relate.getSendMsgCount());
		values.put("themeurl", relate.getThemeUrl());
		return values;

	}

	/**
	 * Returns null when no row matches. If several rows match, only the first one the cursor
	 * yields is read.
	 */
	public UserRelation queryByUsername(final String username) {
		return execute(MODE_READ, new DbCallback<UserRelation>() {

			@Override
			public UserRelation run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null,
						"username = ? and account = ?", new String[] {
								username, account }, null, null, null);

				if (cursor.moveToFirst()) {
					UserRelation relate = new UserRelation(username,account);
					readRelate(RelateDao.this, cursor, relate);
					return relate;
				}
				return null;
			}
		});

	}

	public Long insertRelate(final UserRelation relate) {
		return execute(MODE_WRITE, new DbCallback<Long>() {

			@Override
			public Long run(SQLiteDatabase conn) {
				return conn.insert(tableName, null, buildValues(relate));
			}
		});
	}

	/**
	 * Matches the row by the username argument, not by relate.getUsername(). Passing a relation
	 * with a different username therefore rewrites that column. Returns the number of rows
	 * changed.
	 */
	public Integer updateRelate(final String username,final UserRelation relate) {
		return execute(MODE_WRITE, new DbCallback<Integer>() {

			@Override
			public Integer run(SQLiteDatabase conn) {
				return conn.update(
						tableName,
						buildValues(relate),
						" username = ? and account = ? ",
						new String[] { username, account });
			}
		});
	}

	public static UserRelation readRelate(RelateDao dao, Cursor cursor,
			UserRelation relate) {
		return dao.fillRelate(cursor, relate);
	}

	public static ContentValues toValues(RelateDao dao, UserRelation relate) {
		return dao.buildValues(relate);
	}

}
