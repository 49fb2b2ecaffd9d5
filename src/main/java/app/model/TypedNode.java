/*
 * Simple selectable item with an id, a label and a type, shown by its label through toString.
 */
package app.model;

public class TypedNode {

	private int id;
	private String value;
	private int type;

	public TypedNode() {
	}

	public static TypedNode createUnlimited() {

		// Placeholder with id -1 and the fixed label 不限, built the same way as
		// CategoryNode.createUnlimited; its type stays 0.
		TypedNode unlimited = new TypedNode();
		unlimited.setId(-1);
		unlimited.setValue("不限");

		return unlimited;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return getValue();
	}

	public TypedNode(int id, String value, int type) {
		this.id = id;
		this.value = value;
		this.type = type;
	}
}
