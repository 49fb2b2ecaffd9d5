/*
 * Reads one channel's JSON record by key and offers a parser factory for lists. The image address
 * is AppConfig.IMG_URL with the imgkey field as the key query parameter.
 */
package app.model;

import org.json.JSONObject;

import app.config.AppConfig;

public class Channel extends JsonRecord {

	public static JsonParser<Channel> creator() {
		return new JsonParser<Channel>() {
			@Override
			public Channel parse(JSONObject josn) {
				return new Channel(josn);
			}
		};
	}

	public Channel(String josn) {
		super(josn);
	}

	public String getChannel() {
		return getString("channel");
	}

	public int getId() {
		return getInt("id");
	}

	public String getLocation() {
		// The value is returned in lower case, so a stored "Home" reads as "home".
		return getString("location").toLowerCase();
	}

	public String getImageUrl() {

		String key = getString("imgkey");
		// The key is appended as is: imgkey abc gives IMG_URL + "?key=abc".
		return AppConfig.IMG_URL + "?key=" + key;
	}

	public boolean isEnabled() {
		return getBoolean("enabled");
	}

	public String getTitle() {
		return getString("title");
	}

	public String getUrl() {
		return getString("url");
	}

	public Channel(JSONObject obj) {
		super(obj);
	}
}
