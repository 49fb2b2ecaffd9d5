/*
 * Looks up enumeration entries in the m_enum table, where each row holds an id, a display name and
 * a type code that groups related entries. fillEnum maps a row onto a TypedNode. queryByIdAndType
 * fetches one entry and getNameByIdAndType reduces it to its name, while queryByType lists a whole
 * group. The kind constants hold the type codes, with named aliases for particular groups.
 */
package app.chatstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.TypedNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * m_enum表
 * 
 * 
 */
public class EnumDao extends BaseDao {

	public static String tableName = "m_enum";
	
	/**
	 * Type codes 0 to 9. The named kinds below alias some of them, for instance kindLive is 9, and
	 * no named alias points at 0, 7 or 8.
	 */
	public static int kindZero = 0;
	public static int kindOne = 1;
	public static int kindTwo = 2;
	public static int kindThree = 3;
	public static int kindFour = 4;
	public static int kindFive = 5;
	public static int kindSix = 6;
	public static int kindSeven = 7;
	public static int kindEight = 8;
	public static int kindNine = 9;

	public static int kindBlood = kindOne;
	public static int kindEdu = kindTwo;
	public static int kindIncome = kindThree;
	public static int kindPart = kindFour;
	public static int kindMarriage = kindFive;
	public static int kindTrade = kindSix;
	public static int kindLive = kindNine;

	public EnumDao(Context context) {
		super(context);
	}

	private void fillEnum(Cursor cursor, TypedNode node) {
		node.setId(cursor.getInt(cursor.getColumnIndex("id")));
		// The row's name column is stored as the node's value.
		node.setValue(cursor.getString(cursor.getColumnIndex("name")));
		node.setType(cursor.getInt(cursor.getColumnIndex("type")));
	}

	/**
	 * The callback returns a new, empty TypedNode rather than null when no row matches, so callers
	 * get default fields instead of null.
	 */
	public TypedNode queryByIdAndType(final int id, final int type) {
		return execute(MODE_READ, new DbCallback<TypedNode>() {

			@Override
			public TypedNode run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null,
						" id = ? and type=?", new String[] {
								Integer.toString(id), Integer.toString(type) },
						null, null, null, null);
				TypedNode node = new TypedNode();
				if (cursor.moveToFirst()) {
					readEnum(EnumDao.this, cursor, node);
				}
				return node;
			}
		});
	}
	
	public String getNameByIdAndType(int id, int type) {
		TypedNode node = queryByIdAndType(id, type);
		if(node == null)
			return "";
		return node.getValue();
		
	}
	
	public List<TypedNode> queryByType(final int type) {
		return execute(MODE_READ, new DbCallback<List<TypedNode>>() {

			@Override
			public List<TypedNode> run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null,
						" type = ?", new String[] {
								type+"" },
						null, null, null, null);
				List<TypedNode> list = new ArrayList<TypedNode>();;
				while(cursor.moveToNext()) {
					TypedNode node = new TypedNode();
					readEnum(EnumDao.this, cursor, node);
					list.add(node);
				}
				return list;
			}
		});
	}

	public static void readEnum(EnumDao dao, Cursor cursor, TypedNode node) {
		dao.fillEnum(cursor, node);
	}
}
