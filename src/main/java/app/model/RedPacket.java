/*
 * Exposes a red packet's fields by their lower-cased JSON keys through JsonRecord's getters.
 * Absent numbers read -1 and absent text reads an empty string.
 */
package app.model;

import org.json.JSONObject;

/**
 * 红包
 */
public class RedPacket extends JsonRecord {
    public int extra;
    public static JsonParser<RedPacket> parser() {
        return new JsonParser<RedPacket>() {
            @Override
            public RedPacket parse(JSONObject josn) {
                return new RedPacket(josn);
            }
        };
    }



    public int getAmount() {
        return getInt("amount");
    }

    public String getCreateTime() {
        return getString("createtime");
    }

    public int getId() {
        return getInt("id");
    }

    public String getName() {
        return getString("name");
    }

    public int getRedPackId() {
        return getInt("redpackid");
    }

    public int getState() {
        return getInt("state");
    }

    public String getTName() {
        return getString("tname");
    }

    public String getTaName() {
        return getString("taname");

    }

    public String getTaId() {
        return getString("taid");

    }

    public String getTitle() {
        return getString("title");
    }

    public String getUsername() {
        return getString("username");
    }

    public String getUserId(){
        return getString("userid");
    }
    public RedPacket(String josn) {
        super(josn);
    }

    public RedPacket(JSONObject obj) {
        super(obj);
    }

    /**
     * Stores the value as a string through put, so the next getState returns it, while toString
     * still returns the JSON the packet was built from.
     */
    public void setState(int state) {
        put("state",state);
    }
}
