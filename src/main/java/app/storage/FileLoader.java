/*
 * Loads raw bytes for a URL through three tiers: a soft-reference memory map, a disk FileCache
 * keyed by the MD5 of the URL, and an HTTP download. loadAsync answers synchronously from memory
 * when it can; otherwise it wraps the callback in a Handler bound to the calling thread and
 * attaches it to a FileLoadThread run on a small thread pool, reusing a thread already registered
 * for the same URL so that concurrent requests share one load. The thread posts progress (what 1)
 * and the final bytes or null (what 0) to every attached handler, and the handler writes non-null
 * bytes to disk before calling back. Threads are registered in loadThreads by URL and unregistered
 * when they finish.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.util.CommonUtils;
import app.util.ImageUtil;
import app.util.Logger;
import app.util.NumberParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint({"HandlerLeak"})
public class FileLoader {
    private static final int BUFFER_SIZE = 8192;
    private static final int QUEUE_CAPACITY = 30;
    private static final int MAX_POOL_SIZE = 2;
    private final FileCache diskCache;
    // Keyed by the raw URL, unlike the disk cache, which uses its MD5; the soft references may be
    // cleared by the garbage collector, in which case loadAsync drops the entry and loads again.
    private ConcurrentHashMap<String, SoftReference<byte[]>> memoryCache = new ConcurrentHashMap();
    private BlockingQueue<Runnable> workQueue;
    private ThreadPoolExecutor executor;
    // Loads in flight, matched by thread name, which equals the URL; capped at 32 entries by
    // addLoadThread.
    private ConcurrentLinkedQueue<FileLoadThread> loadThreads;
    private static FileLoader instance;

    private FileLoader(Context ctx) {
        this.workQueue = new LinkedBlockingQueue(QUEUE_CAPACITY);
        // Core size 1, maximum 2, queue of 30: a ThreadPoolExecutor adds its second thread only
        // once the queue is full, and past that point the rejection handler below takes over.
        this.executor = new ThreadPoolExecutor(1, MAX_POOL_SIZE, 20L, TimeUnit.SECONDS, this.workQueue);
        // The oldest queued task is dropped for the new one, and unregistered so that a later
        // request for its address starts a new load instead of waiting on it.
        this.executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                if (!e.isShutdown()) {
                    FileLoader.removeLoadThreadFrom(FileLoader.this, (FileLoader.FileLoadThread) e.getQueue().poll());
                    e.execute(r);
                }
            }
        });
        this.loadThreads = new ConcurrentLinkedQueue();
        this.diskCache = FileCache.getInstance(ctx);
    }

    public static FileCache getDiskCache(FileLoader fileLoader) {
        return fileLoader.diskCache;
    }

    public static void removeLoadThreadFrom(FileLoader fileLoader, FileLoader.FileLoadThread loadThread) {
        fileLoader.removeLoadThread(loadThread);
    }

    public static ConcurrentHashMap getMemoryCache(FileLoader fileLoader) {
        return fileLoader.memoryCache;
    }

    // Linear scan comparing each thread's name with the URL; returns the first match, or null when
    // none is registered.
    private FileLoadThread findLoadThread(String imageurl) {
        Iterator iterator = this.loadThreads.iterator();

        FileLoadThread thread;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            thread = (FileLoadThread) iterator.next();
        } while (!thread.getName().equals(imageurl));

        return thread;
    }

    public static String getCacheKey(String imageurl) {
        return CommonUtils.md5(imageurl);
    }

    // The context of the first caller is the one handed to FileCache; later contexts are ignored.
    public static FileLoader getInstance(Context context) {
        if (instance == null) {
            instance = new FileLoader(context);
        }

        return instance;
    }

    // Past 32 entries the oldest registration is dropped; that load still runs and delivers to its
    // own handlers, but new requests for its URL no longer join it and start another load instead.
    private void addLoadThread(FileLoader.FileLoadThread loadThread) {
        this.loadThreads.add(loadThread);
        if (this.loadThreads.size() > 32) {
            this.loadThreads.poll();
        }

    }

    private void removeLoadThread(FileLoader.FileLoadThread loadThread) {
        this.loadThreads.remove(loadThread);
    }

    public byte[] load(final String url, final FileLoadCallback callback) {
        return this.loadAsync(url, callback, true);
    }

    // Returns the bytes only on a memory hit, in which case the callback fires synchronously
    // before returning; otherwise it returns null and the result arrives later through the
    // handler. A null or empty URL does nothing and never calls the callback. With loadImmediately
    // false the handler is attached only to a load already running for the URL; if none is
    // running, nothing starts and the callback never fires.
    public byte[] loadAsync(final String url, final FileLoadCallback callback, final boolean loadImmediately) {
        if (url != null && !url.equals("")) {
            if (this.memoryCache.containsKey(url)) {
                byte[] cached = this.memoryCache.get(url).get();
                if (cached != null) {
                    callback.onLoaded(cached, url);
                    return cached;
                }

                this.memoryCache.remove(url);
            }

            // The Handler binds to the calling thread's looper, so the caller needs one and the
            // callbacks run on that thread.
            Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        if (msg.obj != null) {
                            // Every non-null result is written to disk here, including bytes the
                            // thread itself read from the disk cache.
                            FileLoader.this.saveToDisk((byte[]) msg.obj, url);
                        }

                        callback.onLoaded((byte[]) msg.obj, url);
                    } else {
                        // Progress messages carry an Integer percent, read back through its string
                        // form with 0 as the fallback.
                        callback.onProgress(NumberParser.parseInt(msg.obj.toString(), 0));
                    }

                }
            };
            FileLoader.FileLoadThread findResult = this.findLoadThread(url);
            if (findResult != null) {
                findResult.addHandler(handler);
            } else if (loadImmediately) {
                FileLoader.FileLoadThread loadThread = new FileLoader.FileLoadThread(url);
                loadThread.addHandler(handler);
                this.addLoadThread(loadThread);
                this.executor.execute(loadThread);
            }

        }
        return null;
    }

    public void saveToDisk(byte[] bytes, String url) {
        try {
            this.diskCache.saveBytes(bytes, getCacheKey(url));
        } catch (IOException e) {
            Logger.error("FileLoader", "saveToDisk: " + e);
        }
    }

    public static interface FileLoadCallback {
        public void onLoaded(byte[] bytes, String url);

        public void onProgress(int percent);
    }

    public class FileLoadThread extends Thread {
        public String url;
        public List<Handler> handlers;

        public FileLoadThread() {
        }

        public void addHandler(Handler handler) {
            this.handlers.add(handler);
        }

        public FileLoadThread(String url) {
            this.url = url;
            this.setName(url);
            this.handlers = new CopyOnWriteArrayList();
        }

        public void run() {
            // The disk cache is tried first, using the MD5 cache key inside the FileCache
            // directory; a null stream means the file is not cached.
            InputStream cachedStream = FileLoader.getDiskCache(FileLoader.this).openFile(FileLoader.getDiskCache(FileLoader.this).getDir(), FileLoader.getCacheKey(this.url));
            byte[] buffer = new byte[BUFFER_SIZE];
            byte[] data = null;
            if (cachedStream == null) {
                Logger.info("AsyncFileLoader", "stream == null murl= " + this.url);
                if (this.url != null && !this.url.trim().equals("")) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) (new URL(this.url)).openConnection();
                        int contentLength = connection.getContentLength();
                        String contentType = connection.getContentType();
                        InputStream input = connection.getInputStream();
                        Logger.info("AsyncFileLoader", "type=" + contentType);
                        // A text/html response is taken as a missing file: every handler receives
                        // null, and the thread unregisters and returns early without touching the
                        // memory cache.
                        if ("text/html".equals(contentType)) {
                            Iterator handlerIterator = this.handlers.iterator();

                            while (handlerIterator.hasNext()) {
                                Handler handler = (Handler) handlerIterator.next();
                                handler.sendMessage(handler.obtainMessage(0, null));
                                Logger.info("AsyncFileLoader", "文件不存在/" + contentLength);
                            }

                            FileLoader.removeLoadThreadFrom(FileLoader.this, this);
                            return;
                        }

                        // -1 is a body of unknown length (chunked), read to its end.
                        if (!this.isInterrupted() && input != null && contentLength != 0) {
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            int total = 0;

                            int read;
                            while (-1 != (read = input.read(buffer))) {
                                output.write(buffer, 0, read);
                                total += read;
                                Iterator handlerIterator = this.handlers.iterator();

                                while (handlerIterator.hasNext()) {
                                    Handler handler = (Handler) handlerIterator.next();
                                    // Example: after 8192 bytes of a 32768-byte body the percent
                                    // is 8192 * 100 / 32768 = 25; with an unknown length of -1 it
                                    // stays 0.
                                    int percent = contentLength > 0 ? total * 100 / contentLength : 0;
                                    handler.sendMessage(handler.obtainMessage(1, percent));
                                    Logger.info("AsyncFileLoader", percent + "%" + "  " + total + "/" + contentLength);
                                }
                            }

                            data = output.toByteArray();
                            output.close();
                            input.close();
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        // Any network or read error leaves data null, which falls through to the
                        // null delivery below.
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    data = ImageUtil.readBytes(cachedStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (data != null) {
                // An entry already present for the URL is kept rather than replaced.
                if (!FileLoader.getMemoryCache(FileLoader.this).containsKey(this.url)) {
                    FileLoader.getMemoryCache(FileLoader.this).put(this.url, new SoftReference(data));
                }

                Iterator handlerIterator = this.handlers.iterator();

                while (handlerIterator.hasNext()) {
                    Handler handler = (Handler) handlerIterator.next();
                    handler.sendMessage(handler.obtainMessage(0, data));
                }
            } else {
                // A failed load reaches the handlers as null, which the callers take as a failure.
                Iterator handlerIterator = this.handlers.iterator();

                while (handlerIterator.hasNext()) {
                    Handler handler = (Handler) handlerIterator.next();
                    handler.sendMessage(handler.obtainMessage(0, null));
                }
            }

            // Reached on every path except the text/html return, which unregisters itself; after
            // this a new request for the URL starts a fresh load instead of joining this one.
            FileLoader.removeLoadThreadFrom(FileLoader.this, this);
        }
    }
}
