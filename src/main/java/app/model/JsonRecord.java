/*
 * Stores a JSON object as a map from lower-cased key to string value, along with its source text.
 * Typed getters convert a value when it is read and return a default when the key is absent.
 * Because every value is a string, nested objects stay as JSON text that callers re-parse.
 * parseArray uses a JsonParser to build one object for each array element.
 */
package app.model;

import android.text.TextUtils;

import app.util.NumberParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class JsonRecord {
    public static JsonParser<JsonItem> PARSER = new JsonParser<JsonItem>() {
        @Override
        public JsonItem parse(JSONObject josn) {
            return new JsonItem(josn);
        }
    };
    /**
     * Every write lower-cases its key and every getter lower-cases its argument, so lookups ignore
     * case. Keys that differ only in case overwrite each other.
     */
    private Map<String, String> values = new HashMap<String, String>();
    /**
     * put leaves this unchanged, so toString returns the original text even after edits.
     */
    private String rawJson;

    public static List<JsonItem> parseItems(String josn) {
        return parseArray(josn, PARSER);
    }

    // 解析列表数据
    public static <T> List<T> parseArray(String josn, JsonParser<T> handler) {
        List<T> items = new LinkedList<T>();
        try {
            if (josn.endsWith(",")) {
                josn = josn.substring(0, josn.length() - 1);
            }

            if (!josn.startsWith("[")) {
                josn = "[" + josn + "]";
            }

            JSONArray array = new JSONArray(josn);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                items.add(handler.parse(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    public JsonRecord(JSONObject obj) {
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String val = null;
            try {
                // Android's org.json getString returns non-string values in string form, so nested
                // objects reach subclasses as JSON text. If getString throws, the key is stored
                // with a null value.
                val = obj.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            values.put(key.toLowerCase(), val);
        }
        rawJson = obj.toString();
    }

    public interface JsonParser<T> {
        public T parse(JSONObject json);
    }

    public Map<String, String> getValues() {
        return values;
    }

    public Map<String, String> getMap() {
        return getValues();
    }

    public boolean getBoolean(String name) {
        name = name.toLowerCase();
        if (values.containsKey(name) == false) return false;

        try {
            String ret = values.get(name);

            return ret.equals("1") || ret.toLowerCase().equals("true");
        } catch (Exception e) {
            return false;
        }
    }

    public double getDouble(String name) {
        name = name.toLowerCase();
        if (values.containsKey(name) == false) return 0;
        return NumberParser.parseDouble(values.get(name), 0);
    }

    public int getInt(String name) {
        name = name.toLowerCase();
        // -1 marks both a missing key and a value that Integer.parseInt rejects, such as "12.5" or
        // "abc".
        if (values.containsKey(name) == false) return -1;

        int ret = -1;
        try {
            ret = Integer.parseInt(values.get(name));
        } catch (Exception e) {
        }
        return ret;
    }

    public short getShort(String name) {
        name = name.toLowerCase();
        if (values.containsKey(name) == false) return (short) 0;
        return NumberParser.parseShort(values.get(name), (short) 0);
    }

    public String getString(String name) {
        name = name.toLowerCase();
        if (values.containsKey(name) == false) return "";

        String ret = "";
        try {
            ret = values.get(name);
        } catch (Exception e) {
        }
        return ret;
    }

    public void put(String key, Object obj) {
        values.put(key.toLowerCase(), obj.toString());
    }

    public String toString() {
        return rawJson;
    }



    public JsonRecord(String josn) {
        // Null or empty text leaves the record empty with rawJson null, and so does text that
        // fails to parse.
        if (TextUtils.isEmpty(josn)) return;
        JSONObject json;

        try {
            json = new JSONObject(josn);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String val = null;
            try {
                val = json.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            values.put(key.toLowerCase(), val);
        }

        rawJson = josn;
    }




}
