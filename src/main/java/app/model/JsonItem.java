/*
 * Plain JsonRecord for nested items, built from either a JSONObject or a JSON string.
 */
package app.model;

import org.json.JSONObject;

public class JsonItem extends JsonRecord {

	public JsonItem(JSONObject obj) {
		super(obj);
	}

	public JsonItem(String josn) {
		super(josn);
	}
}
