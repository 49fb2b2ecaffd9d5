/*
 * Reads an area tree from the m_area table into CategoryNode objects, each with an id, a name and
 * a parent id, where top-level rows have parent -1. Every query runs inside a BaseDao.execute
 * callback, which opens the database, runs the query and closes the cursor the callback stored.
 * getFullName climbs the tree with one findById call per level.
 */
package app.chatstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.CategoryNode;

import java.util.ArrayList;
import java.util.List;

public class AreaDao extends BaseDao {

	public static String tableName = "m_area";

	public AreaDao(Context context) {
		super(context);
	}

	/**
	 * Static so the anonymous callbacks can reach the private filler. The id and parent columns
	 * are read as strings and parsed, so a non-numeric value throws NumberFormatException, which
	 * execute logs before returning null.
	 */
	public static void readArea(AreaDao dao, Cursor cursor, CategoryNode area) {
		dao.fillArea(cursor, area);
	}

	// 把数据库的记录填充到地区对象
	private void fillArea(Cursor cursor, CategoryNode area) {
		area.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("id"))));
		area.setValue(cursor.getString(cursor.getColumnIndex("name")));
		area.setParentId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("parent"))));
	}

	public CategoryNode findById(final int id) {
		return execute(MODE_READ, new BaseDao.DbCallback<CategoryNode>() {
			@Override
			public CategoryNode run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null, " id = ?", new String[] { Integer.toString(id) }, null, null,
						null, null);
				// When no row matches, a node with no fields set is returned rather than null;
				// null comes back only when execute caught an exception.
				CategoryNode area = new CategoryNode();
				if (cursor.moveToFirst()) {
					readArea(AreaDao.this, cursor, area);
				}
				return area;
			}
		});
	}

	public List<CategoryNode> findByParent(final int parentId) {
		return execute(MODE_READ, new BaseDao.DbCallback<List<CategoryNode>>() {
			@Override
			public List<CategoryNode> run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null, " parent = ?", new String[] { Integer.toString(parentId) }, null,
						null, null, null);
				List<CategoryNode> ret = new ArrayList<CategoryNode>();
				while (cursor.moveToNext()) {
					CategoryNode area = new CategoryNode();
					readArea(AreaDao.this, cursor, area);
					ret.add(area);
				}
				return ret;
			}
		});
	}

	public List<CategoryNode> listByParent(int parentId) {
		return findByParent(parentId);
	}

	public List<CategoryNode> findRoots() {
		return execute(MODE_READ, new BaseDao.DbCallback<List<CategoryNode>>() {
			@Override
			public List<CategoryNode> run(SQLiteDatabase conn) {
				cursor = conn.query(tableName, null, " parent = ?", new String[] { "-1" }, null, null, null, null);
				List<CategoryNode> ret = new ArrayList<CategoryNode>();
				while (cursor.moveToNext()) {
					CategoryNode area = new CategoryNode();
					readArea(AreaDao.this, cursor, area);
					ret.add(area);
				}
				return ret;
			}
		});
	}

	// 从当前地区向上拼接各级父地区的名称
	public String getFullName(int areaId) {
		CategoryNode current = findById(areaId);
		if (current == null)
			return "";

		String result = current.getValue();
		// Stops at the first parent id of zero or below. For area 3 named C, whose parent 2 is B,
		// whose parent 1 is A with parent -1, the result is "ABC", with no separator.
		while (current != null && current.getParentId() > 0) {
			current = findById(current.getParentId());
			if (current != null)
				result = current.getValue() + result;
		}
		return result;
	}

}
