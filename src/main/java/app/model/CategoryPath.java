/*
 * Builds, in the constructor, the chain of category nodes from the root down to a given id by
 * looking each one up through AreaDao. It then gives access to the first three levels and to the
 * joined labels. The path is fixed once the object is built.
 */
package app.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.chatstore.AreaDao;

public class CategoryPath {

	private int id = -1;
	private List<CategoryNode> nodes;

	public CategoryPath(Context context, int id) {
		this.id = id;

		nodes = new ArrayList<CategoryNode>();
		AreaDao dao = new AreaDao(context);
		CategoryNode node = dao.findById(id);
		// An unknown id leaves the path empty, and the root, second and third node getters then
		// return null.
		if (node == null) {
			return;
		}
		nodes.add(node);
		// walk up to the root, keeping the root first
		while (node.getParentId() > 0) {
			// Each parent goes in at index 0, so id 7 with parent 3 and root 1 ends as [1, 3, 7].
			node = dao.findById(node.getParentId());
			nodes.add(0, node);
		}
	}

	public CategoryNode getThirdNode() {

		if (nodes.size() > 2) {
			return nodes.get(2);
		}
		return null;
	}

	public CategoryNode getSecondNode() {

		if (nodes.size() > 1) {
			return nodes.get(1);
		}

		return null;
	}

	public int getId() {
		return id;
	}

	public CategoryNode getRootNode() {

		if (nodes.size() > 0) {
			return nodes.get(0);
		}

		return null;
	}

	public String toString() {

		// Labels are joined root first with no separator, so A, B and C give "ABC"; an empty path
		// gives "".
		String labels = "";
		Iterator<CategoryNode> iterator = nodes.iterator();

		while (iterator.hasNext()) {
			CategoryNode node = iterator.next();
			labels += node.getValue();
		}

		return labels;
	}
}
