/*
 * Reads a goods entry from JsonRecord's lower-cased string map and builds an icon URL from the
 * iconkey field. Integer fields read -1 when missing or not numeric, and text fields read an empty
 * string when missing.
 */
package app.model;

import app.config.AppConfig;

import org.json.JSONObject;

/**
 * 商品数据
 */
public class GoodsItem extends JsonRecord {
    /**
     * Each call returns a new stateless parser, which parseArray uses to turn an array of goods
     * objects into GoodsItem instances.
     */
    public static JsonParser<GoodsItem> parser() {
        return new JsonParser<GoodsItem>() {
            @Override
            public GoodsItem parse(JSONObject josn) {
                return new GoodsItem(josn);
            }
        };
    }

    public int getCount() {
        return getInt("count");
    }

    public String getDescription() {
        return getString("description");
    }

    public int getGoodsType() {
        return getInt("goodstype");
    }

    public int getId() {
        return getInt("id");
    }

    public String getKeyOrId() {
        return getString("keyorid");
    }


    public String getIconUrl() {
        String key = getString("iconkey");
        return AppConfig.IMG_URL + "?key=" + key + "&imgsize=0&a=" + AppConfig.appId;
    }


    public int getPoll() {
        return getInt("poll");
    }

    public String getTitle() {
        return getString("title");
    }

    public GoodsItem(String josn) {
        super(josn);
    }

    public GoodsItem(JSONObject obj) {
        super(obj);
    }
}
