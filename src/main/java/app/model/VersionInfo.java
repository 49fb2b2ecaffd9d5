/*
 * Reads an update record's description, flag, md5 text, version code and download URL from
 * JsonRecord's string map.
 */
package app.model;

import app.config.AppConfig;

import org.json.JSONObject;

public class VersionInfo extends JsonRecord {
    public String getDescription() {
        return getString("des");
    }

    public boolean isFlag() {
        return getBoolean("flag");
    }

    public String getMd5() {
        return getString("md5");
    }

    /**
     * The whole URL is lower-cased first. A URL that does not start with http (https does) is
     * treated as a path and prefixed with AppConfig.BASE_URL.
     */
    public String getUrl() {
        String url = getString("url").toLowerCase();
        if (url.startsWith("http")) {
            return url;
        }
        return AppConfig.BASE_URL + url;
    }

    public int getVersion() {
        return getInt("version");
    }

    public VersionInfo(String obj) {
        super(obj);
    }

    public VersionInfo(JSONObject obj) {
        super(obj);
    }


}
