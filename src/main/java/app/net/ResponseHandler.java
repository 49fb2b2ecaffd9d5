/*
 * An Android Handler that passes each Message to a Callback2 as its what and obj values plus the
 * tag given at construction, so one callback can tell requests apart. It also carries per-request
 * settings (priority, URL, headers, input stream and context) that this class only stores and
 * returns.
 */
package app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ResponseHandler extends Handler {

    private Callback2 callback;
    private String tag;

    private int priority;
    private String url;
    private InputStream inputStream;
    private Map<String, String> headers;
    private Context context;

    public ResponseHandler(Context context, Callback2 callback, String tag) {
        url = "";
        priority = 0;
        headers = new HashMap<String, String>();
        this.context = context;
        this.tag = tag;
        this.callback = callback;
    }

    public int getPriority() {
        return priority;
    }

    public Context getContext() {
        return context;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getTag() {
        return tag;
    }

    public String getUrl() {
        return url;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void putHeader(String headerName, Object headerValue) {
        // Values are stored through string concatenation, so a null value is kept as the text
        // "null".
        headers.put(headerName, headerValue + "");
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the Looper of the thread that constructed this handler, since the no-argument
        // Handler constructor binds to that thread's looper.
        callback.onResponse(msg.what, msg.obj, tag);
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void formatUrl(String url, Object... args) {
        // The args must match the pattern's format specifiers; for example, "u/%d" with 5 gives
        // "u/5".
        this.url = String.format(url, args);
    }

    public interface Callback2 {
        public void onResponse(int status, Object obj, String tag);
    }

    /** The same callback under the names other callers use. */
    public interface Callback extends Callback2 {
    }

    public interface ResponseListener extends Callback2 {
    }
}
