/*
 * Downloads one URL into a caller-supplied file stream, resuming from a byte offset with an HTTP
 * Range header, and reports progress, completion, failure and cancellation to registered
 * listeners. start submits two jobs to TaskContext: DownloadTask opens the connection and copies
 * the body, while WaitTask blocks on DownloadTask's future and turns its outcome into onComplete
 * or onFailure. Progress reaches listeners on the handler's thread, driven by a Timer that starts
 * just before the connection opens and is cancelled on completion, error or cancel. totalSize and
 * downloadedSize are shared between the download thread and those progress callbacks.
 */
package app.net;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * 文件下载器
 */

@SuppressLint("HandlerLeak")
public class FileDownloader {

    /**
     * 单任务缓冲大小(字节)
     */
    private static final int bufferSize = 1024 * 8;

    private String url;

    /**
     * Owned by the downloader once passed in: transferData closes it and sets it to null, so each
     * instance writes one download.
     */
    private FileOutputStream outputStream;

    /**
     * Number of bytes already present in the output. It is sent as the Range start and reset to 0
     * when the server answers 200.
     */
    private long rangeStart = 0;

    /**
     * Full file length: the remaining Content-Length plus rangeStart.
     */
    private long totalSize;

    /**
     * Bytes in the file so far, starting at rangeStart and growing as chunks are written.
     */
    private long downloadedSize;

    private long timeout;

    /**
     * Set in onComplete; once true, cancel does nothing.
     */
    private boolean completed;

    /**
     * Set both by cancel and by onFailure.
     */
    private boolean failed;

    /**
     * Kept so cancelTasks can disconnect it and break a blocking read.
     */
    private HttpURLConnection connection;

    /**
     * Copy-on-write, so listeners may be added or removed while a notify loop iterates on another
     * thread.
     */
    private List<DownloadListener<Void>> listeners;

    private Callable<Void> downloadTask;

    private Future<Void> downloadFuture;

    private Future<?> waitFuture;

    /**
     * One timer per instance, cancelled by each of notifyError, notifyComplete and
     * notifyCancelled; a cancelled java.util.Timer accepts no new tasks.
     */
    private final Timer timer = new Timer();
    //调用定时任务
    private TimerTask timerTask;

    /**
     * Created with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs the downloader. That thread must have a Looper, and progress callbacks run on it.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            notifyProgress();
            super.handleMessage(msg);
        };
    };

    public FileDownloader(String url, FileOutputStream fileOutputStream) {
        this(url, fileOutputStream, 0);
    }

    /**
     * rangeStart is the number of bytes already in outputStream; 0 requests the whole file.
     */
    public FileDownloader(String url, FileOutputStream outputStream, long rangeStart) {
        this.url = url;
        this.outputStream = outputStream;
        this.rangeStart = rangeStart;
        this.listeners = new CopyOnWriteArrayList<DownloadListener<Void>>();
        this.downloadTask = new DownloadTask();
    }

    public void removeListener(DownloadListener<Void> listener) {
        if (listeners != null && !listeners.isEmpty()) {
            listeners.remove(listener);
        }
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * WaitTask reads downloadFuture, which is assigned before WaitTask is submitted.
     */
    public void start() {
        downloadFuture = TaskContext.getInstance().submitCallable(downloadTask);
        waitFuture = TaskContext.getInstance().submitRunnable(new WaitTask());
    }

    public void startProgressTimer(){
        timerTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();message.what = 1;
                handler.sendMessage(message);
            }
        };
        // The first tick comes after 100 ms, then one every 500 ms. Each tick posts a message, so
        // notifyProgress runs on the handler's thread rather than the timer thread.
        timer.schedule(timerTask, 100, 500);
    }

    public void addListener(DownloadListener<Void> listener) {
        listeners.add(listener);
    }

    /**
     * Marks the download failed, interrupts both jobs, disconnects, then calls onCancel on every
     * listener.
     */
    public void cancel() {
        if (isCompleted()) {
            return;
        }

        failed = true;
        cancelTasks();
        notifyCancelled();
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isCompleted() {
        return completed;
    }

    /**
     * These static accessors let the inner task classes reach private state and methods.
     */
    public static Future getDownloadFuture(FileDownloader fileDownloader) {
        return fileDownloader.downloadFuture;
    }

    public static long setTotalSize(FileDownloader fileDownloader, long totalSize) {
        fileDownloader.totalSize = totalSize;
        return totalSize;
    }

    public static void transfer(FileDownloader fileDownloader, InputStream inputStream) throws Exception {
        fileDownloader.transferData(inputStream);
    }

    public static void triggerProgress(FileDownloader fileDownloader) {
        fileDownloader.notifyProgress();
    }

    public static void triggerComplete(FileDownloader fileDownloader) {
        fileDownloader.onComplete();
    }

    public static void triggerFailure(FileDownloader fileDownloader, ExecutionException executionException) {
        fileDownloader.onFailure(executionException);
    }

    public static String getUrl(FileDownloader fileDownloader) {
        return fileDownloader.url;
    }

    public static HttpURLConnection getConnection(FileDownloader fileDownloader) {
        return fileDownloader.connection;
    }

    public static HttpURLConnection setConnection(FileDownloader fileDownloader, HttpURLConnection httpURLConnection) {
        fileDownloader.connection = httpURLConnection;
        return httpURLConnection;
    }

    public static long getRangeStart(FileDownloader fileDownloader) {
        return fileDownloader.rangeStart;
    }

    public static void triggerFinished(FileDownloader fileDownloader) {
        fileDownloader.notifyFinished();
    }

    public static long setDownloadedSize(FileDownloader fileDownloader, long downloadedSize) {
        fileDownloader.downloadedSize = downloadedSize;
        return downloadedSize;
    }

    private void cancelTasks() {
        if (downloadFuture != null) {
            downloadFuture.cancel(true);
        }

        if (waitFuture != null) {
            waitFuture.cancel(true);
        }

        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Free bytes are available blocks times block size, read through the deprecated StatFs
     * getters.
     */
    private long getAvailableSize(File path) {
        StatFs stat = new StatFs(path.getPath());
        @SuppressWarnings("deprecation")
        long blockSize = stat.getBlockSize();
        @SuppressWarnings("deprecation")
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Checks free space on external storage and requires it to be strictly greater than size.
     * getContentLength returns -1 when the length is unknown, so the check then passes.
     */
    public boolean hasEnoughSpace(long size) {
        return this.getAvailableSize(Environment.getExternalStorageDirectory()) > size;
    }

    private void notifyStart() {
        for (DownloadListener<Void> listener : listeners) {
            // Reports the starting sizes, before the first chunk is copied.
            if (listener instanceof FileDownloader.ProgressListener) {
                ((FileDownloader.ProgressListener) listener).onResume(totalSize, downloadedSize);
            }
        }
    }

    private void notifyError(Throwable t) {
        for (DownloadListener<Void> listener : listeners) {
            // Passes the cause: WaitTask's ExecutionException wraps the exception thrown in
            // DownloadTask.call, so listeners see that inner exception.
            listener.onError(t.getCause());
        }
        timer.cancel();
    }

    private void notifyComplete() {
        for (DownloadListener<Void> listener : listeners) {
            listener.onComplete(null);
        }
        timer.cancel();
    }

    private void notifyFinished() {
        for (DownloadListener<Void> listener : listeners) {
            if (listener instanceof FileDownloader.ProgressListener) {
                ((FileDownloader.ProgressListener) listener).onFinished();
            }
        }
        // Progress polling starts here, before connect, so early ticks can report sizes that the
        // response has not yet set.
        startProgressTimer();
    }

    private void notifyProgress() {
        for (DownloadListener<Void> listener : listeners) {
            if (listener instanceof FileDownloader.ProgressListener) {
                ((FileDownloader.ProgressListener) listener).onProgress(totalSize, downloadedSize);
            }
        }
    }

    private void notifyCancelled() {
        for (DownloadListener<Void> listener : listeners) {
            listener.onCancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    private void onFailure(ExecutionException exception) {
        failed = true;
        cancelTasks();
        notifyError(exception);
    }

    private void onComplete() {
        completed = true;
        // completed is set before listeners run, so a cancel from inside a listener returns early;
        // the tasks are cancelled only after notifying.
        notifyComplete();
        cancelTasks();
    }

    private void transferData(InputStream inputStream) throws Exception {
        notifyStart();
        try {
            byte buf[] = new byte[bufferSize];
            int len = 0;
            // Copies in 8 KB chunks until end of stream; downloadedSize grows by each count read.
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
                downloadedSize += len;
            }

            outputStream.flush();

            // Checked after end of stream, so if the network is gone, a stream that was cut short
            // is reported as an error rather than as completion.
            if (!TaskContext.getInstance().isNetworkAvailable()) {
                throw new Exception("network unavaliable!");
            }
        } finally {
            // Close errors are ignored, and outputStream is set to null in every case.
            try {
                inputStream.close();
                outputStream.close();
            } catch (IOException i) {
            } finally {
                outputStream = null;
            }
        }
    }

    public interface DownloadListener<Result> {

        void onStart();

        void onComplete(Result result);

        void onError(Throwable t);

        void onCancel();
    }

    /**
     * Only listeners of this type receive onResume, onProgress and onFinished.
     */
    public interface ProgressListener extends DownloadListener<Void> {

        @Override
        void onStart();

        void onReset();

        void onResume(long totalSize, long downloadedSize);

        @Override
        void onError(Throwable t);

        void onProgress(long totalSize, long downloadedSize);

        void onFinished();

        @Override
        void onCancel();
    }

    private class DownloadTask implements Callable<Void> {
        @Override
        public Void call() throws Exception {

            // Fails fast without a network; the exception reaches listeners through WaitTask and
            // notifyError.
            if (!TaskContext.getInstance().isNetworkAvailable()) {
                throw new Exception("network unavaliable!");
            }
            URL urlAddress = new URL(FileDownloader.getUrl(FileDownloader.this));
            FileDownloader.setConnection(FileDownloader.this, (HttpURLConnection) urlAddress.openConnection());
            // Requests bytes from rangeStart to the end, e.g. "bytes=1000-".
            FileDownloader.getConnection(FileDownloader.this).setRequestProperty("Range", "bytes=" + FileDownloader.getRangeStart(FileDownloader.this) + "-");
            FileDownloader.getConnection(FileDownloader.this).setConnectTimeout(3000);
            FileDownloader.getConnection(FileDownloader.this).setRequestMethod("GET");
            FileDownloader.getConnection(FileDownloader.this).setDoInput(true);
            FileDownloader.triggerFinished(FileDownloader.this);

            FileDownloader.getConnection(FileDownloader.this).connect();
            // Only 200 and 206 proceed; any other status is thrown as an exception whose message
            // is the code.
            if (FileDownloader.getConnection(FileDownloader.this).getResponseCode() == HttpURLConnection.HTTP_OK
                    || FileDownloader.getConnection(FileDownloader.this).getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                // getContentLength is the remaining length, so the space check covers only the
                // bytes still to come.
                if (!FileDownloader.this.hasEnoughSpace(FileDownloader.getConnection(FileDownloader.this).getContentLength())) {
                    throw new Exception("磁盘空间不足");
                }
                // A 200 to a resume means the server ignored Range and sends the whole file, so the
                // bytes already saved are dropped and the download starts again from 0.
                if (FileDownloader.getConnection(FileDownloader.this).getResponseCode() == HttpURLConnection.HTTP_OK && FileDownloader.getRangeStart(FileDownloader.this) > 0) {
                    outputStream.getChannel().truncate(0);
                    rangeStart = 0;
                }

                // Example: rangeStart 1000 and a 206 with Content-Length 4000 give downloadedSize
                // 1000 and totalSize 5000. After the 200 reset, rangeStart is 0, so both sizes
                // come from the full body.
                FileDownloader.setDownloadedSize(FileDownloader.this, FileDownloader.getRangeStart(FileDownloader.this));
                FileDownloader.setTotalSize(FileDownloader.this, FileDownloader.getConnection(FileDownloader.this).getContentLength() + FileDownloader.getRangeStart(FileDownloader.this));
                InputStream inputStream = FileDownloader.getConnection(FileDownloader.this).getInputStream();
                FileDownloader.transfer(FileDownloader.this, inputStream);
            } else {
                throw new Exception("" + FileDownloader.getConnection(FileDownloader.this).getResponseCode());
            }
            return null;
        }
    }

    private class WaitTask implements Runnable {

        @Override
        public void run() {
            try {
                // Blocks until DownloadTask ends. A normal return completes the download and an
                // ExecutionException reports failure. An interrupt, as sent by cancelTasks, is
                // ignored because cancel has already notified listeners.
                FileDownloader.getDownloadFuture(FileDownloader.this).get();
                FileDownloader.triggerComplete(FileDownloader.this);
            } catch (InterruptedException exception) {
            } catch (ExecutionException exception) {
                FileDownloader.triggerFailure(FileDownloader.this, exception);
            }
        }
    }
}
