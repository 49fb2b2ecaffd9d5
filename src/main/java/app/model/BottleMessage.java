/*
 * Reads one bottle message from its JSON record by key and offers a parser factory for lists. The
 * tag is read from JSON and also kept in a public field.
 */
package app.model;

import org.json.JSONObject;

/**
 * 消息实体类
 * 
 */

public class BottleMessage extends JsonRecord {

	/**
	 * Holds the last tag read by getTag or given to setTag; it is 0 until either is called.
	 */
	public int tag = 0;

	public static JsonParser<BottleMessage> creator() {
		return new JsonParser<BottleMessage>() {
			@Override
			public BottleMessage parse(JSONObject josn) {
				return new BottleMessage(josn);
			}
		};
	}

	public BottleMessage(String josn) {
		super(josn);
	}

	public String getBottleId() {
		return getString("bottleid");
	}

	public int getGold() {
		return getInt("gold");
	}

	public String getId() {
		return getString("id");
	}

	public String getMsg() {
		return getString("msg");
	}

	public String getName() {
		return getString("name");
	}

	public String getCreateTime() {
		return getString("createtime");
	}

	public int getSex() {
		return getInt("sex");
	}

	public int getTag() {
		// The tag is read from JSON on every call and overwrites the field, so a value given to
		// setTag is replaced here.
		tag = getInt("tag");
		return tag;
	}

	public int getMsgType() {
		return getInt("msgtype");
	}

	public String getUsername() {
		return getString("username");
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public BottleMessage(JSONObject obj) {
		super(obj);
	}
}
