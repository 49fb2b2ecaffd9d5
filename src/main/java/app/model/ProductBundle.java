/*
 * Reads a product bundle's JSON fields and offers a parser factory for lists; the items string is
 * expanded into JsonItem entries on every call.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;

import app.config.AppConfig;

public class ProductBundle extends JsonRecord {

	public static JsonParser<ProductBundle> creator() {
		return new JsonParser<ProductBundle>() {
			@Override
			public ProductBundle parse(JSONObject josn) {
				return new ProductBundle(josn);
			}
		};
	}

	public ProductBundle(String josn) {
		super(josn);
	}

	public String getDescription() {
		return getString("des");
	}

	public List<JsonItem> getItems() {
		return parseItems(getString("items"));
	}

	public int getId() {
		return getInt("id");
	}

	public int getPrice() {
		// The same price field is read as an int here and as text by getPriceText.
		return getInt("price");
	}

	public String getPicUrl() {
		return AppConfig.BASE_URL + getString("pic") + "&imgsize=0";
	}
	
	public String getPriceText() {
		return getString("price");
	}

	public String getTitle() {
		return getString("title");
	}

	public ProductBundle(JSONObject obj) {
		super(obj);
	}
}
