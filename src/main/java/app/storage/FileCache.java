/*
 * Keeps downloaded files on disk, one file per key, in a folder named after the cache. The folder
 * is created on demand under MsApplication's cache path, and that path is set up the first time it
 * is found null. saveBytes always writes into getDir(), while openFile reads from whatever folder
 * it is given, so callers normally pass getDir(). ImageCache subclasses it to reuse the same
 * folder handling with its own name.
 */
package app.storage;

import android.content.Context;

import com.meta.chat.app.MsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Disk cache of downloaded files (voice, video), one file per key under the cache path.
 */
public class FileCache {

    /**
     * Holds only the "files" cache; ImageCache keeps its own separate instance.
     */
    private static FileCache instance;

    private final String name;

    /**
     * The context is not stored; the name alone picks the subfolder. The constructor is protected
     * so that subclasses can pass a different name.
     */
    protected FileCache(Context context, String name) {
        this.name = name;
    }

    /**
     * synchronized so that two threads cannot each make a separate instance.
     */
    public static synchronized FileCache getInstance(Context context) {
        if (instance == null)
            instance = new FileCache(context, "files");
        return instance;
    }

    /** The cache folder under MsApplication's cache path. */
    public File getDir() {
        // The second getCachePath call below relies on initCachePath having set the path.
        if (MsApplication.getCachePath() == null)
            MsApplication.getInstance().initCachePath();
        File dir = new File(MsApplication.getCachePath(), name);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public String getDirPath() {
        return getDir().getAbsolutePath();
    }

    /** Null when nothing is stored under the key. */
    public InputStream openFile(File dir, String key) {
        try {
            File file = new File(dir, key);
            // A missing key or a directory gives null without opening anything; if the file
            // disappears between the check and the open, the exception also gives null. The caller
            // must close the stream it gets back.
            return file.isFile() ? new FileInputStream(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public void saveBytes(byte[] data, String key) throws IOException {
        // Replaces any file already saved under the key; write errors go to the caller.
        FileOutputStream out = new FileOutputStream(new File(getDir(), key));
        out.write(data);
        out.close();
    }
}
