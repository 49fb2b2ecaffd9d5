/*
 * Node of a category tree with an id, a label, a parent id and a child list, all set by callers.
 * toString returns the label, so a node can be shown directly in a list.
 */
package app.model;

import java.util.List;

public class CategoryNode {

	private int id;
	private String value;
	private int parentId;
	private List<CategoryNode> children;

	public CategoryNode() {

	}

	public static CategoryNode createUnlimited() {
		// Builds a placeholder node with id -1 and the fixed label 不限; parentId stays 0 and
		// children stays null.
		CategoryNode node = new CategoryNode();
		node.setId(-1);
		node.setValue("不限");
		return node;
	}

	public List<CategoryNode> getChildren() {
		return children;
	}

	public int getId() {
		return id;
	}

	public int getParentId() {
		return parentId;
	}

	public String getValue() {
		return value;
	}

	public void setChildren(List<CategoryNode> children) {
		this.children = children;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return getValue();
	}

	public CategoryNode(int id, String value, List<CategoryNode> children) {
		// This constructor leaves parentId at 0.
		this.id = id;
		this.value = value;
		this.children = children;
	}
}
