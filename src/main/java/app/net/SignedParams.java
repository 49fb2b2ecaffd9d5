/*
 * Collects request parameters in a HashMap. It produces either a signed string of all pairs or a
 * URL-encoded query of the pairs other than apikey, callid and secret. Every value passes through
 * put, which rewrites '+' before storing. The signature is an MD5 over the joined pairs followed
 * by the MD5 of the secret.
 */
package app.net;

import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.regex.Pattern;

public class SignedParams extends HashMap<String, String> {

    private String query = "";
    private String url = "";
    private String secret;

    private String base64Encode(String text) {
        String base64val = Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
        // Base64.DEFAULT inserts line breaks, so whitespace and breaks are stripped to leave one
        // unbroken token.
        return Pattern.compile("\\s*|\t|\r|\n").matcher(base64val).replaceAll("");
    }

    public static String md5(String value) {
        StringBuilder md5 = new StringBuilder(32);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(value.getBytes("utf-8"));
            for (int i = 0; i < bytes.length; i++) {
                // OR with 0x100 forces three hex digits, and substring(1, 3) keeps the low two, so
                // byte 0x0a becomes "10a" and then "0a". The result is 32 lowercase hex
                // characters, or null if hashing fails.
                md5.append(Integer.toHexString(bytes[i] & 0xff | 0x100).toLowerCase().substring(1, 3));
            }
        } catch (Exception e) {
            return null;
        }

        return md5.toString();
    }

    @Override
    public String put(String key, String value) {
        // Applies to every stored value, including those from the setters and putBase64; a null
        // value throws here.
        value = value.replace("+", "(x)");
        return super.put(key, value);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void putBase64(String key, String value) {
        put(key, base64Encode(value));
    }

    public String sign() {
        String p = "";
        // Pairs follow HashMap iteration order, with keys lowercased and values not encoded. For
        // example, {method=a} yields "method=a&sig=" plus md5("method=a" + md5(secret)).
        for (String key : keySet()) {
            if (p.length() > 0) {
                p += "&";
            }
            p += key.toLowerCase() + "=" + get(key);
        }
        p += "&sig=" + md5(p + md5(secret));
        return p;
    }

    public String buildQuery() {
        // Built once: after a non-empty result is cached, later puts leave it unchanged. Each pair
        // is prefixed with '&', so the result starts with one.
        if (TextUtils.isEmpty(query)) {
            for (String key : keySet()) {
                if (!"apikey".equals(key) && !"callid".equals(key) && !"secret".equals(key)) {
                    // The one-argument URLEncoder.encode uses the platform default charset.
                    query += "&" + key + "=" + URLEncoder.encode(get(key));
                }
            }
        }
        return query;
    }

    public String getUrl() {
        return url;
    }

    public String getSecret() {
        return secret;
    }


    public String getCallId() {
        return get("callid");
    }

    public String getServer() {
        return get("server");
    }

    public String getMethod() {
        return get("method");
    }

    public String getApiKey() {
        return get("apikey");
    }

    public void setApiKey(String value) {
        put("apikey", value);
    }

    public void setCallId(String value) {
        put("callid", value);
    }

    public void setServer(String value) {
        put("server", value);
    }

    public void setMethod(String value) {
        put("method", value);
    }
}
