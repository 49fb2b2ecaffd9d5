/*
 * Loads Bitmaps for URLs through an LruCache in memory, an ImageCache on disk keyed by the MD5 of
 * the URL, and an HTTP download that retries failed connections. loadAsync checks memory under a
 * key that includes the corner radius, then wraps the callback in a Handler on the calling thread
 * and attaches it to an ImageLoadThread for the plain URL, so all requests for one URL share one
 * running thread. The thread decodes from disk at the requested size or downloads and saves the
 * decoded bitmap, then posts progress (what 1) and the bitmap (what 0) to each handler. The
 * handler rounds corners when asked, stores the result in memory and calls back, and display ties
 * this to an ImageView through its tag.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import app.util.CommonUtils;
import app.util.ImageUtil;
import app.util.Logger;
import app.util.NumberParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint({"NewApi"})
@TargetApi(12)
public class ImageLoader {
    private static final int QUEUE_CAPACITY = 22;
    private static final int MAX_POOL_SIZE = 2;
    private final ImageCache diskCache;
    // Keys are the URL, or "px=" plus the radius plus "&" plus the URL when a radius is given, so
    // rounded and plain copies of one image are cached separately.
    private LruCache<String, Bitmap> memoryCache;
    private BlockingQueue<Runnable> workQueue;
    private ThreadPoolExecutor executor;
    private ConcurrentLinkedQueue<ImageLoader.ImageLoadThread> loadThreads;
    private static ImageLoader instance;
    private static final int TIMEOUT_MS = 60000;

    private ImageLoader(Context ctx) {
        // sizes are counted in kilobytes
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        // One eighth of the heap limit; with a maxMemory of 64 MB that is 65536 / 8 = 8192 KB.
        this.memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            public int sizeOf(String key, Bitmap value) {
                // Example: a 200 by 100 ARGB_8888 bitmap has 800 row bytes, so it counts as 800 *
                // 100 / 1024 = 78 KB.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
        this.workQueue = new LinkedBlockingQueue(QUEUE_CAPACITY);
        // Same pool shape as FileLoader, one to two threads, but with a queue of 22, so the second
        // thread appears only after 22 tasks are waiting.
        this.executor = new ThreadPoolExecutor(1, MAX_POOL_SIZE, 20L, TimeUnit.SECONDS, this.workQueue);
        // The oldest queued task is dropped for the new one, and unregistered so that a later
        // request for its address starts a new load instead of waiting on it.
        this.executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                if (!e.isShutdown()) {
                    ImageLoader.removeLoadThreadFrom(ImageLoader.this, (ImageLoader.ImageLoadThread) e.getQueue().poll());
                    e.execute(r);
                }
            }
        });
        this.loadThreads = new ConcurrentLinkedQueue();
        this.diskCache = ImageCache.getInstance(ctx);
    }

    @SuppressLint({"NewApi"})
    private void putMemory(String key, Bitmap bitmap) {
        if (this.getMemory(key) == null) {
            if (bitmap != null) {
                this.memoryCache.put(key, bitmap);
            }
        }

    }

    private Bitmap getMemory(String key) {
        return this.memoryCache.get(key);
    }

    // Linear scan comparing each thread's name, which is the plain URL, with the argument; returns
    // the first match or null.
    private ImageLoader.ImageLoadThread findLoadThread(String imageurl) {
        Iterator iterator = this.loadThreads.iterator();

        ImageLoader.ImageLoadThread thread;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            thread = (ImageLoader.ImageLoadThread) iterator.next();
        } while (!thread.getName().equals(imageurl));

        return thread;
    }

    public static String getCacheKey(String imageurl) {
        return CommonUtils.md5(imageurl);
    }

    // The first caller's context is the one handed to ImageCache; later contexts are ignored.
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }

        return instance;
    }

    // Past 24 entries the oldest registration is dropped; that load still delivers to its own
    // handlers, but new requests for its URL start another download.
    private void addLoadThread(ImageLoader.ImageLoadThread loadThread) {
        this.loadThreads.add(loadThread);
        if (this.loadThreads.size() > 24) {
            this.loadThreads.poll();
        }

    }

    private void removeLoadThread(ImageLoader.ImageLoadThread loadThread) {
        this.loadThreads.remove(loadThread);
    }

    // Disk entries are named by the MD5 of the plain URL, so the disk holds only the unrounded
    // image; failures are only logged.
    private void saveBitmap(Bitmap bitmap, String url) {
        try {
            this.diskCache.saveBitmap(bitmap, getCacheKey(url));
        } catch (Exception e) {
            Logger.error("saveImageDrawable(byte[] bytes, String url)", e.toString());
        }

    }

    private void saveDrawable(Drawable drawable, String url) {
        try {
            this.diskCache.saveDrawable(drawable, getCacheKey(url));
        } catch (Exception e) {
            Logger.error("saveImageDrawable(Drawable drawable, String url)", e.toString());
        }

    }

    private void saveBytes(byte[] bytes, String url) {
        try {
            this.diskCache.saveBytes(bytes, getCacheKey(url));
        } catch (Exception e) {
            Logger.error("saveImageDrawable(byte[] bytes, String url)", e.toString());
        }

    }

    public Bitmap load(final String url, int scaleX, int scaleY, final int radius, final ImageLoadCallback callback) {
        return this.loadAsync(url, scaleX, scaleY, radius, callback, true);
    }

    @SuppressLint({"HandlerLeak"})
    public Bitmap loadAsync(final String url, int scaleX, int scaleY, final int radius, final ImageLoadCallback callback, boolean loadImmediately) {
        if (url != null && !url.equals("")) {
            final String myurl;
            if (radius != 0) {
                myurl = "px=" + radius + "&" + url;
            } else {
                myurl = url;
            }

            if (this.getMemory(myurl) != null) {
                Bitmap cached = this.getMemory(myurl);
                callback.onLoaded(cached, url);
                return cached;
            } else {
                this.removeFromMemory(myurl);
                Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            Bitmap inbitmap = (Bitmap) msg.obj;
                            if (inbitmap != null) {
                                // Rounding happens here on the handler's thread, with the radius
                                // converted from dp through CommonUtils.dpToPx, and only the first
                                // handler to reach a missing key does it.
                                if (ImageLoader.this.getFromMemory(ImageLoader.this, myurl) == null) {
                                    if (radius != 0) {
                                        inbitmap = ImageUtil.roundCorners(inbitmap, CommonUtils.dpToPx(radius));
                                    }

                                    ImageLoader.this.putInMemory(ImageLoader.this, myurl, inbitmap);
                                } else {
                                    // Another view sharing this download already made the copy.
                                    inbitmap = ImageLoader.getFromMemory(ImageLoader.this, myurl);
                                }

                                callback.onLoaded(inbitmap, url);
                            }
                        } else {
                            callback.onProgress(NumberParser.parseInt(msg.obj.toString(), 0));
                        }

                    }
                };
                // Threads are matched by the plain URL, so requests for one image with different
                // radii share one download and each handler rounds and caches its own copy.
                ImageLoader.ImageLoadThread findResult = this.findLoadThread(url);
                if (findResult != null) {
                    findResult.addHandler(handler);
                } else if (loadImmediately) {
                    ImageLoader.ImageLoadThread loadThread = new ImageLoader.ImageLoadThread(url, scaleX, scaleY);
                    loadThread.addHandler(handler);
                    this.addLoadThread(loadThread);
                    this.executor.execute(loadThread);
                }

                return null;
            }
        } else {
            return null;
        }
    }

    public ImageCache getDiskCache() {
        return this.diskCache;
    }

    public Bitmap display(final ImageView imageView, final String url, final int radius) {
        return this.displayAsync(imageView, url, radius, true);
    }

    // The view's tag is set to the URL; when the bitmap arrives, findViewWithTag on that view,
    // which also checks the view itself, returns null if the view has since been tagged with
    // another URL, as in a recycled list row, so a stale image is dropped.
    public Bitmap displayAsync(final ImageView imageView, final String url, final int radius, boolean loadImmediately) {
        if (url != null && !url.equals("")) {
            imageView.setTag(url);
            return this.load(url, imageView.getWidth(), imageView.getHeight(), radius, new ImageLoadCallback() {
                public void onLoaded(Bitmap bitmap, String url) {
                    ImageView iv = (ImageView) imageView.findViewWithTag(url);
                    if (iv != null && bitmap != null) {
                        iv.setImageBitmap(bitmap);
                    }

                }

                public void onProgress(int percent) {
                }
            });
        } else {
            return null;
        }
    }

    public void removeFromMemory(String url) {
        this.memoryCache.remove(url);
    }

    public static Bitmap getFromMemory(ImageLoader imageLoader, String key) {
        return imageLoader.getMemory(key);
    }

    public static void putInMemory(ImageLoader imageLoader, String key, Bitmap bitmap) {
        imageLoader.putMemory(key, bitmap);
    }

    public static ImageCache getDiskCacheFrom(ImageLoader imageLoader) {
        return imageLoader.getDiskCache();
    }

    public static void saveBitmapTo(ImageLoader imageLoader, Bitmap bitmap, String url) {
        imageLoader.saveBitmap(bitmap, url);
    }

    public static void removeLoadThreadFrom(ImageLoader imageLoader, ImageLoader.ImageLoadThread loadThread) {
        imageLoader.removeLoadThread(loadThread);
    }

    public class ImageLoadThread extends Thread {
        public int retryCount = 0;
        public String url;
        public int width;
        public int height;
        public List<Handler> handlers;

        public ImageLoadThread() {
        }

        public void addHandler(Handler handler) {
            this.handlers.add(handler);
        }

        public ImageLoadThread(String url, int scaleWidth, int scaleHeight) {
            this.url = url;
            this.width = scaleWidth;
            this.height = scaleHeight;
            this.setName(url);
            this.handlers = new CopyOnWriteArrayList();
        }

        public void run() {
            // The disk cache is tried first, decoding at the requested width and height through
            // ImageCache.decodeBitmap; null means not cached or not decodable.
            Bitmap bitmap = ImageLoader.getDiskCacheFrom(ImageLoader.this).decodeBitmap(ImageLoader.getDiskCacheFrom(ImageLoader.this).getDir(), ImageLoader.getCacheKey(this.url), this.width, this.height);
            if (bitmap == null) {
                Logger.info("httpTask", this.url);
                if (this.url != null && !this.url.trim().equals("")) {
                    // Counts attempts across the recursive run calls below, since the same thread
                    // object is reused for each retry.
                    ++this.retryCount;
                    SocketException connectError = null;

                    try {
                        HttpURLConnection connection = null;
                        int contentLength = 0;
                        InputStream input = null;
                        try {
                            connection = (HttpURLConnection) (new URL(this.url)).openConnection();
                            // Both timeouts are 60 seconds, and "Connection: Close" asks the
                            // server not to keep the connection alive.
                            connection.setConnectTimeout(TIMEOUT_MS);
                            connection.setReadTimeout(TIMEOUT_MS);
                            connection.setRequestProperty("Connection", "Close");
                            contentLength = connection.getContentLength();
                            input = connection.getInputStream();
                        } catch (SocketException e) {
                            connectError = e;
                        }

                        if (connectError == null) {
                            try {
                                byte[] buffer = new byte[4096];
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                int total = 0;

                                int read;
                                while (-1 != (read = input.read(buffer))) {
                                    output.write(buffer, 0, read);
                                    total += read;
                                    Iterator handlerIterator = this.handlers.iterator();

                                    while (handlerIterator.hasNext()) {
                                        Handler handler = (Handler) handlerIterator.next();
                                        // Example: after 4096 bytes of a 16384-byte body each
                                        // handler receives 4096 * 100 / 16384 = 25.
                                        handler.sendMessage(handler.obtainMessage(1, total * 100 / contentLength));
                                    }
                                }

                                bitmap = ImageUtil.bytesToBitmap(output.toByteArray());
                                output.close();
                                input.close();
                                connection.disconnect();
                                // The decoded bitmap, not the downloaded bytes, is passed to
                                // ImageCache.saveBitmap.
                                ImageLoader.saveBitmapTo(ImageLoader.this, bitmap, this.url);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // any other failure leaves the bitmap empty
                    }

                    if (connectError != null) {
                        connectError.printStackTrace();
                        // a failed connection is retried a few times
                        if (this.retryCount < 5) {
                            // The counter is 1 on the first attempt and the check fails once it
                            // reaches 5, so at most five connection attempts are made; each retry
                            // checks the disk cache again before connecting.
                            this.run();
                            return;
                        }
                    }
                }
            }

            // Nothing is posted when the load fails or the thread is interrupted, so onLoaded
            // never fires for an image that could not be loaded.
            if (!this.isInterrupted() && bitmap != null) {
                Iterator handlerIterator = this.handlers.iterator();

                while (handlerIterator.hasNext()) {
                    Handler handler = (Handler) handlerIterator.next();
                    handler.sendMessage(handler.obtainMessage(0, bitmap));
                }
            }

            // On a retry the inner run call reaches this line and the outer call returns before
            // it, so the thread is unregistered only once.
            ImageLoader.removeLoadThreadFrom(ImageLoader.this, this);
        }
    }

    public static interface ImageLoadCallback {
        public void onLoaded(Bitmap bitmap, String url);

        public void onProgress(int percent);
    }
}
