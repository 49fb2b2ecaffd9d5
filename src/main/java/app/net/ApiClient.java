/*
 * Sends the app's HTTP requests built from SignedParams and returns each response body as a
 * string. selectHost picks AppConfig's base URL, either from the stored "url_host" value or by
 * probing each of AppConfig.MPC_HOSTS with testHost. doPost calls selectHost first, so upload,
 * which reads AppConfig.BASE_URL directly, uses the host chosen by an earlier post. doGet requests
 * the URL carried by the params, doPost writes the signed string as a form body, and upload
 * streams a file as one multipart part. Errors are caught and printed, so callers get an empty
 * string (or null from upload) rather than an exception.
 */
package app.net;

import android.text.TextUtils;

import com.meta.chat.app.MsApplication;

import app.config.AppConfig;
import app.storage.AccountStore;
import app.util.CommonUtils;
import app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class ApiClient {

    /**
     * Read timeout for all four requests; upload also uses it as the connect timeout.
     */
    private static final int TIMEOUT_MS = 60000;
    private static final String CHARSET = "utf-8";
    /**
     * Set once a probed host answers, so later calls skip the probe loop; it is never reset, and a
     * round where no host answers leaves it false so the next call probes again.
     */
    private static boolean hostChecked = false;

    public static AccountStore prefs = new AccountStore(MsApplication.getInstance());

    /**
     * A stored "url_host" wins on every call and does not set hostChecked, so it is reread each
     * time. Otherwise hosts are tried in array order and the first to answer 200 becomes the base
     * URL; if none answers, the base URL keeps its previous value.
     */
    public static void selectHost() {
        String urlHost = new AccountStore(MsApplication.getInstance()).getString("url_host", "");
        if (!TextUtils.isEmpty(urlHost)) {
            AppConfig.setBaseUrl(urlHost);
            return;
        }
        if (hostChecked)
            return;
        for (String host : AppConfig.MPC_HOSTS) {
            String res = testHost(host);
            // testHost returns "test_ok" only on HTTP 200 and "0" on any other code or exception,
            // so the comparison never sees null.
            if (res.equals("test_ok")) {
                AppConfig.setBaseUrl(host);
                hostChecked = true;
                break;
            }
        }
    }

    /**
     * Uses the full URL from the params as it is, without selectHost or the "api.ashx" suffix; a
     * non-200 code or any exception yields "".
     */
    public static String doGet(SignedParams signedParams) {
        HttpURLConnection urlConnection = null;
        String jsonData = "";
        try {
            urlConnection = (HttpURLConnection) new URL(signedParams.getUrl()).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(TIMEOUT_MS);
            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Connection", "Close");

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                jsonData = CommonUtils.readString(urlConnection.getInputStream());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block releases the connection on every path, including when the request
            // threw after the connection was opened.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return jsonData;
    }

    /**
     * Returns "" when the status is not 200 or an IOException occurs; the outcome is logged in
     * either case.
     */
    public static String doPost(SignedParams signedParams) {
        selectHost();
        String jsonData = "";
        String urlString = signedParams.getUrl();
        if (TextUtils.isEmpty(urlString))
            urlString = AppConfig.BASE_URL;
        try {
            URL url = new URL(urlString + "api.ashx");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(TIMEOUT_MS);
            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Connection", "Close");

            Logger.log("httpTask", signedParams.getMethod() + "-Req:" + urlString + "api.ashx?" + signedParams.sign());

            OutputStream outputStream = urlConnection.getOutputStream();
            // The signed string is the whole form body, encoded as UTF-8 to match the declared
            // charset.
            outputStream.write(signedParams.sign().getBytes(CHARSET));
            outputStream.flush();

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                // The collected bytes are decoded with the platform default charset.
                jsonData = new String(baos.toByteArray());
                baos.close();
                is.close();
            }
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.log("httpTask", signedParams.getMethod() + "-Res:" + jsonData);
        return jsonData;
    }

    /**
     * Probe used by selectHost: a GET to host + "api.ashx" that looks only at the status code and
     * never reads the body.
     */
    public static String testHost(String host) {
        try {
            URL url = new URL(host + "api.ashx");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(TIMEOUT_MS);
            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Connection", "Close");

            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                return "test_ok";
        } catch (Exception e) {
        }
        return "0";
    }

    /**
     * Multipart delimiters: each part opens with "--" + boundary, the body closes with "--" +
     * boundary + "--", and lines end in CRLF.
     */
    static final String PREFIX = "--";
    static final String LINE_END = "\r\n";
    static final String CONTENT_TYPE = "multipart/form-data";

    /**
     * The signed params travel in the query string, and the body holds one part named "img" whose
     * filename comes from the params' "filename" entry. A random UUID is used as the boundary so
     * that it is unlikely to appear in the file bytes. When is is null, nothing is written and
     * null is returned.
     */
    public static String upload(InputStream is, SignedParams signedParams) {
        String boundary = UUID.randomUUID().toString();
        String result = null;
        Logger.log("task", signedParams.sign());
        try {
            URL url = new URL(AppConfig.BASE_URL + "api.ashx" + "?" + signedParams.sign());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charset", "utf-8");
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";" + "boundary=" + boundary);

            if (is != null) {
                DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
                StringBuilder sbDesposition = new StringBuilder();
                sbDesposition.append("Content-Disposition: form-data; name=\"img\"; filename=\"" + signedParams.get("filename") + "\"" + LINE_END);
                sbDesposition.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
                sbDesposition.append(LINE_END);
                // Part header layout: the boundary line, the disposition and content-type lines,
                // then a blank line before the raw file bytes.
                outputStream.write((PREFIX + boundary + LINE_END + sbDesposition.toString()).getBytes());
                int len = 0;
                byte[] buffer = new byte[1024];
                while ((len = is.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                is.close();
                outputStream.write(LINE_END.getBytes());
                byte[] endData = (PREFIX + boundary + PREFIX + LINE_END).getBytes();
                outputStream.write(endData);
                outputStream.flush();
                // getInputStream throws IOException for error status codes, which ends in the
                // catch below and a null result.
                conn.getResponseCode();
                InputStream responseStream = conn.getInputStream();
                StringBuilder response = new StringBuilder();
                int ch = 0;
                // Each byte is appended as one char in the range 0 to 255, with no charset
                // decoding.
                while ((ch = responseStream.read()) != -1) {
                    response.append((char) ch);
                }
                result = response.toString();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
