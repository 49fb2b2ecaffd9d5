/*
 * Wraps one chat record from JSON and derives display text from it. options and tag are nested
 * JSON strings: options is parsed again on each call, while tag is parsed once and kept in the tag
 * field. Type 5 tag messages hold names joined by ||, which getTagHead and getTagValue split.
 * Several methods only return another getter's result.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;

public class ChatRecord extends JsonRecord {

	/**
	 * Message text prefixes; ChatMessage.resolveType checks PICTURE and VOICE to choose its type.
	 */
	public static final String VISIT = "#visit";
	public static final String HELLO = "#hello";
	public static final String PICTURE = "#picture";
	public static final String VOICE = "#voice";

	public static JsonParser<ChatRecord> creator() {
		return new JsonParser<ChatRecord>() {
			@Override
			public ChatRecord parse(JSONObject josn) {
				return new ChatRecord(josn);
			}
		};
	}

	/**
	 * Cache for getTagJson that stays null until the first read; nothing in this class resets it,
	 * so the first parse is reused.
	 */
	public JsonItem tag = null;
	/**
	 * Local id that is not read from JSON; it stays 0 until setId is called.
	 */
	private int id = 0;

	public ChatRecord(String josn) {
		super(josn);
	}

	public String getTaName() {
		return getString("taname");
	}

	public String getUsername() {
		return getTaName();
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setDefaultOptions() {
		// Stored as a string, which getOptionsJson later parses to top 1 and room 0.
		put("options", "{'top':'1','room':'0'}");
	}

	public void setSendTime(String time) {
		put("sendtime", time);
	}
	
	/**
	 * options
	 */

	public String getBottleId() {
		return getOptionsJson().getString("bottleid");
	}

	public int getId() {
		return id;
	}

	public String getMsg() {
		return getString("msg");
	}

	public List<JsonItem> getParts() {
		return parseItems(getString("parts"));
	}

	public String getName() {
		return getString("name");
	}

	/**
	 * tag
	 */

	public String getTagValue() {

		// For tag type 5 this returns the text after the first ||, so "ann||bob" gives "bob";
		// other types, or a message without ||, give "".
		int type = getTagType();
		String result = "";

		if (type == 5) {
			String[] values = getTagMsg().split("\\|\\|");
			if (values.length > 1) {
				result = values[1];
			}
		}

		return result;
	}

	public String getTargetName() {
		return getTagValue();
	}

	/**
	 * The extra name of a tag 5 message, as getTagValue.
	 */
	public String getOptionsJson2() {
		return getTagValue();
	}

	public String getDisplayText() {

		// A taname of admin always gives the system prompt. Otherwise msgtype 1, 0 and 2 choose
		// the visiting, private message and bottle wording, and any other type falls back to the
		// system prompt with msg.
		if (getTaName().equals("admin")) {

			return "系统提示：" + getMsg();
		}

		int type = getMsgType();

		switch (type) {
		case 1:
			return getName() + "正在看你";
		case 0:
			return getName() + "发了私信";
		case 2:
			return "收到“" + getName() + "”的瓶子";
		default:
			return "系统提示：" + getMsg();
		}
	}

	public String getContent() {
		return getDisplayText();
	}

	public JsonItem getOptionsJson() {
		return new JsonItem(getString("options"));
	}

	public JsonItem getExtra() {
		return getOptionsJson();
	}

	public int getRoom() {
		return getOptionsJson().getInt("room");
	}

	public int getStatus() {
		return getRoom();
	}

	public String getSendTime() {
		return getString("sendtime");
	}

	public int getSex() {
		return getInt("sex");
	}

	public JsonItem getTagJson() {

		// The tag is parsed once and kept, so later reads skip the parse.
		if (tag == null) {
			tag = new JsonItem(getString("tag"));
		}

		return tag;
	}

	/**
	 * tag
	 */

	public String getTagMsg() {
		return getTagJson().getString("msg");
	}

	public int getTagType() {
		return getTagJson().getInt("type");
	}

	public int getSubType() {
		return getTagType();
	}

	public int getMsgType() {
		return getInt("msgtype");
	}

	public String getTagHead() {

		// Returns the text before the first ||; a message without || is returned whole.
		int type = getTagType();
		String result = "";

		if (type == 5) {
			String[] values = getTagMsg().split("\\|\\|");
			result = values[0];
		}

		return result;
	}

	public String getTargetUser() {
		return getTagHead();
	}

	public ChatRecord(JSONObject obj) {
		super(obj);
	}
}
