/*
 * Runs one API call in the background and reports the outcome to a ResponseHandler as a Message
 * whose what field is a status code. start submits two jobs to TaskContext's executor: a CallTask
 * that makes the request and a TimeoutWatcher that waits on its Future for up to timeoutMs. The
 * watcher turns the result, a timeout or an exception into a single message. The cancelled flag,
 * set by cancel or by error handling, suppresses later messages, and listeners get the raw data
 * only when the status is STATUS_OK.
 */
package app.net;

import android.os.Message;
import android.text.TextUtils;

import app.util.NumberParser;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NetworkTask {
    /**
     * Codes placed in Message.what; sendResult can also pass a short numeric body through as its
     * own code.
     */
    private static final int STATUS_FAILED = 0;
    private static final int STATUS_OK = 1;
    private static final int STATUS_LOST = 4;
    private static final int STATUS_TIMEOUT = 11;
    private static final int STATUS_NODATA = -1;

    private List<ResultListener> listeners;
    private CallTask callTask;
    private Future<?> callFuture;
    private Future<?> watchFuture;

    private ResponseHandler handler;
    /**
     * Defaults to 60000 ms; setTimeout must come before start, because the watcher reads this
     * field when it begins waiting.
     */
    private long timeoutMs;
    private boolean cancelled;
    private boolean finished;

    public NetworkTask(SignedParams signedParams, ResponseHandler handler) {
        timeoutMs = 60000;
        listeners = new LinkedList<ResultListener>();
        this.callTask = new CallTask(signedParams);
        this.handler = handler;
    }

    public NetworkTask(SignedParams signedParams, ResponseHandler handler, InputStream inputStream) {
        timeoutMs = 60000;
        listeners = new LinkedList<ResultListener>();
        this.callTask = new CallTask(signedParams, inputStream);
        this.handler = handler;
    }


    /**
     * Sets the flag before interrupting both futures, so the watcher's isCancelled checks suppress
     * any message the interruption would otherwise trigger.
     */
    private void cancelTasks() {
        cancelled = true;
        if (callFuture != null)
            callFuture.cancel(true);
        if (watchFuture != null)
            watchFuture.cancel(true);
    }

    private void startTasks() {
        callFuture = TaskContext.getInstance().submitCallable(callTask);
        watchFuture = TaskContext.getInstance().submitRunnable(new TimeoutWatcher());
    }

    /**
     * The ExecutionException wraps whatever CallTask threw, for example the exception with message
     * "-1" raised when no network is available; its cause is sent with STATUS_FAILED.
     */
    private void reportError(ExecutionException e) {
        reportThrowable(e.getCause());
    }

    private void reportThrowable(Throwable e) {
        sendMessage(STATUS_FAILED, e);

    }

    private void handleError(ExecutionException e) {
        if (isCancelled())
            return;
        cancelTasks();
        reportError(e);
    }

    private void sendMessage(int status, Object obj) {
        Message message = new Message();
        message.obj = obj;
        message.what = status;
        handler.sendMessage(message);
    }

    /**
     * Classifies the body. Empty text gives STATUS_LOST (4). Text that NumberParser.isNumeric
     * rejects, or text of three or more characters, gives STATUS_OK (1). Otherwise the parsed
     * value becomes the status, so "11" maps to STATUS_TIMEOUT and "0" to STATUS_FAILED.
     */
    private void sendResult(String data) {
        Message message = new Message();
        message.obj = data;
        if (TextUtils.isEmpty(data)) {
            message.what = STATUS_LOST;
        } else if (!NumberParser.isNumeric(data)
                || data.length() >= 3) {
            message.what = STATUS_OK;
        } else {
            message.what = NumberParser.toInt(data, 0);
        }
        handler.sendMessage(message);

        // Listeners run on the watcher's pool thread right after the message is queued, not on the
        // handler's thread.
        if (message.what == STATUS_OK) {
            for (ResultListener listener : listeners) {
                listener.onResult(data);
            }
        }
    }

    /**
     * Cancels both futures unless finished is set; a message already queued on the handler is
     * still delivered.
     */
    public void cancel() {
        if (finished)
            return;
        cancelTasks();
    }

    public long getTimeout() {
        return timeoutMs;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isFinished() {
        return finished;
    }

    public void addListener(ResultListener listener) {
        listeners.add(listener);
    }

    public void setTimeout(long timeout) {
        timeoutMs = timeout;
    }

    public void start() {
        startTasks();
    }

    public interface ResultListener {
        public abstract void onResult(String data);
    }

    public class CallTask implements Callable<String> {
        public SignedParams params;
        public InputStream inputStream;

        public CallTask(SignedParams signedParams) {
            this.params = signedParams;
        }

        public CallTask(SignedParams signedParams, InputStream inputStream) {
            this.params = signedParams;
            this.inputStream = inputStream;
        }

        @Override
        public String call() throws Exception {
            // With no network the call fails before any request is made, and this surfaces through
            // the watcher as STATUS_FAILED.
            if (!TaskContext.getInstance().isNetworkAvailable()) {
                throw new Exception(STATUS_NODATA + "");
            }

            // Routing: an input stream means a multipart upload, the two named login methods use
            // doGet with the params' own URL, and every other method goes through doPost.
            if (inputStream != null) {
                return ApiClient.upload(inputStream, params);
            } else if (params.getMethod().equals("getAccessTokenWeixinLogin") || params.getMethod().equals("getUserInfoWeixinLogin")){
                return ApiClient.doGet(params);
            } else {
                return ApiClient.doPost(params);
            }
        }
    }

    /**
     * Waits for the call result up to the timeout and reports it to the handler.
     */
    public class TimeoutWatcher implements Runnable {
        @Override
        public void run() {
            try {
                // A null result, as a failed upload returns, is sent as empty: STATUS_LOST.
                Object res = callFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
                if (!isCancelled())
                    sendResult(res == null ? "" : res + "");
            } catch (TimeoutException e) {
                if (!isCancelled())
                    sendMessage(STATUS_TIMEOUT, e);
            } catch (InterruptedException e) {
                // An interrupt that did not come from cancelTasks cancels the task without sending
                // any message.
                if (!isCancelled())
                    cancel();
            } catch (ExecutionException e) {
                // handleError checks the flag again and cancels both futures before reporting, so
                // at most one failure message is sent.
                if (!isCancelled())
                    handleError(e);
                e.printStackTrace();
            }
        }
    }
}
