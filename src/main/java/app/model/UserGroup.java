/*
 * Wraps a JSON record holding a user list and a single user, both stored as JSON strings and
 * parsed into JsonItem objects on every call.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;

public class UserGroup extends JsonRecord {

	public static JsonParser<UserGroup> creator() {
		return new JsonParser<UserGroup>() {
			@Override
			public UserGroup parse(JSONObject josn) {
				return new UserGroup(josn);
			}
		};
	}

	public UserGroup() {
		super("");
	}

	public UserGroup(String josn) {
		super(josn);
	}
	
	public List<JsonItem> getUsers() {
		return JsonRecord.parseItems(getString("users"));
	}

	public JsonItem getUser() {
		return new JsonItem(getString("user"));
	}

	public String get(String name) {
		// Reads any key as a string through the inherited getString.
		return getString(name);
	}

	public UserGroup(JSONObject obj) {
		super(obj);
	}
}
