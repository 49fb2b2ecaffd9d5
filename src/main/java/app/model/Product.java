package app.model;

import org.json.JSONObject;

import app.config.AppConfig;

public class Product extends JsonRecord {

	public static JsonParser<Product> creator() {
		return new JsonParser<Product>() {
			@Override
			public Product parse(JSONObject josn) {
				return new Product(josn);
			}
		};
	}

	public Product(String josn) {
		super(josn);
	}

	public String getDescription() {
		return getString("des");
	}

	public String getGoodId() {
		return getString("goodid");
	}

	public int getId() {
		return getInt("id");
	}

	/**
	 * Appends &w=300&h=300 to the address, so pic a.jpg gives BASE_URL +
	 * "upload/a.jpg&w=300&h=300"; an empty pic gives "".
	 */
	public String getThumbnailUrl() {

		String url = getString("pic");
		if (url.length() > 0) {
			if (url.startsWith("http://")) {
				return getString("pic") + "&w=300&h=300";
			} else {
				return AppConfig.BASE_URL + "upload/" + getString("pic")
						+ "&w=300&h=300";
			}
		} else {
			return "";
		}
	}

	public String getPicUrl() {

		String url = getString("pic");
		if (url.length() > 0) {
			if (url.startsWith("http://")) {
				return getString("pic");
			} else {
				return AppConfig.BASE_URL + "upload/" + getString("pic");
			}
		} else {
			return "";
		}
	}

	public String getPrice() {
		// The price is kept as text here, while ProductBundle.getPrice reads its price as an int.
		return getString("price");
	}

	public int getQty() {
		return getInt("qty");
	}

	public String getTitle() {
		return getString("title");
	}

	public Product(JSONObject obj) {
		super(obj);
	}
}
