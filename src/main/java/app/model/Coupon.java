/*
 * Reads a coupon's fields from its JSON record by key and offers a parser factory for building
 * lists of coupons.
 */
package app.model;

import org.json.JSONObject;

public class Coupon extends JsonRecord {

	public static JsonParser<Coupon> creator() {
		return new JsonParser<Coupon>() {
			@Override
			public Coupon parse(JSONObject josn) {
				return new Coupon(josn);
			}
		};
	}

	public Coupon(String josn) {
		super(josn);
	}
	
	public Boolean isActived() {
		return getBoolean("actived");
	}

	public int getAmount() {
		return getInt("amount");
	}

	public String getExpiryDate() {
		return getString("expirydate");
	}

	public int getId() {
		return getInt("id");
	}

	public String getLimits() {
		// limits is returned as the raw string and is not parsed.
		return getString("limits");
	}

	public String getTitle() {
		return getString("title");
	}

	public Coupon(JSONObject obj) {
		super(obj);
	}
}
