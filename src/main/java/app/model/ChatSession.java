/*
 * Wraps a chat session's JSON and keeps the name, username, unread count, time and state in fields
 * that initDefaults sets up in both constructors. Only the username and name come from the nested
 * user JSON. The other fields start at 0 or the current time and change only through setters.
 */
package app.model;

import org.json.JSONObject;

public class ChatSession extends JsonRecord {

	private String username;
	private String name;
	private int unread;
	private long time;
	private int state;

	public static JsonParser<ChatSession> creator() {
		return new JsonParser<ChatSession>() {
			@Override
			public ChatSession parse(JSONObject josn) {
				return new ChatSession(josn);
			}
		};
	}

	public ChatSession(String josn) {
		super(josn);
		initDefaults();
	}

	/**
	 * 属性
	 */

	public String getName() {
		return name;
	}
	public int getState() {
		return state;
	}

	public long getTime() {
		return time;
	}

	public int getUnread() {
		return unread;
	}

	public UserProfile getUser() {
		// Builds a new UserProfile from the user string on every call.
		return new UserProfile(getString("user"));
	}

	public String getUsername() {
		return username;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * 方法
	 */

	public void initDefaults() {
		// Parses the user JSON once per field and resets unread and state to 0 and time to now, so
		// calling it again discards values set since.
		setUsername(getUser().getUsername());
		setName(getUser().getName());
		setUnread(0);
		setTime(System.currentTimeMillis());
		setState(0);
	}

	public ChatSession(JSONObject obj) {
		super(obj);
		initDefaults();
	}
}
