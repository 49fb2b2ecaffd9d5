/*
 * Wraps an order record whose good field holds a nested product JSON string, parsed into a new
 * Product on every access. The title, description and picture address are read from that product.
 * The date field drives both formatting and the expiry test, and two checks compare goodid with
 * fixed identifiers.
 */
package app.model;

import java.util.Date;

import org.json.JSONObject;

import app.util.CommonUtils;

public class GoodsOrder extends JsonRecord {

	public static JsonParser<GoodsOrder> creator() {
		return new JsonParser<GoodsOrder>() {
			@Override
			public GoodsOrder parse(JSONObject josn) {
				return new GoodsOrder(josn);
			}
		};
	}

	public GoodsOrder(String josn) {
		super(josn);
	}

	public String getDescription() {

		JsonRecord record = getGood();
		if (record != null) {
			return record.getString("des");
		}

		return "";
	}

	public String formatDate(String format) {

		// Date.parse turns the date string into milliseconds for CommonUtils.formatTime; an
		// unparsable date makes it throw IllegalArgumentException, which is not caught here.
		return CommonUtils.formatTime(Date.parse(getString("date")), format);
	}

	public Product getGood() {
		return new Product(getString("good"));
	}

	public String getGoodId() {
		return getString("goodid");
	}

	public String getPicUrl() {

		Product product = getGood();
		if (product != null) {
			return product.getPicUrl();
		}

		return "";
	}

	public int getQuantity() {
		return getInt("qty");
	}

	public String getTitle() {

		JsonRecord record = getGood();
		if (record != null) {
			return record.getString("title");
		}

		return "";
	}

	public Boolean isPromotionGood() {
		return getGoodId().equals("a4411af6-1a23-4f3d-9dd9-7b0ed7584dcc");
	}

	public Boolean isExpired() {

		long time = Date.parse(getString("date"));
		// The order counts as expired only once the current time is past the date, so a date equal
		// to now is not yet expired.
		return System.currentTimeMillis() > time;
	}

	public Boolean isGiftGood() {
		return getGoodId().equals("42dbe655-0e10-4574-87fa-f49ee52d9ba1");
	}

	public GoodsOrder(JSONObject obj) {
		super(obj);
	}
}
