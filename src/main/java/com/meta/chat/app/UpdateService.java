/*
 * Downloads an app update apk into UPDATE_DIR with resume support, checks it by md5 and launches
 * the package installer. startDownload stores the VersionInfo on the application and starts the
 * service with the URL and version code. onStart reads these and calls beginDownload, which
 * installs an already verified apk, resumes a $TEMP file of the same version, or starts fresh.
 * Progress reaches the service through DownloadCallback, whose runnables run on handler. The
 * static apkFileName is shared state: createOutputStream or getExistingDownloadSize sets it and
 * renameTempFile rewrites it, and every later step hashes, deletes or installs the file it names.
 */
package com.meta.chat.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import app.model.VersionInfo;
import app.net.DownloadNotification;
import app.net.FileDownloader;
import app.util.FileHasher;
import app.util.Logger;
import app.util.NumberParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class UpdateService extends Service {

    public static final String ACTION_CHECK_UPDATE = "checkupdate";
    public static final String ACTION_DOWNLOAD_UPDATE = "downloadupdate";
    public static final String ACTION_DOWNLOAD_COMPLETE = "com.meta.chat.action_updatedownload_complete";
    /**
     * Example: version 57 gives UPDATE_57.apk$TEMP; renameTempFile strips $TEMP to give
     * UPDATE_57.apk, and parseVersionCode reads 57 back from the text between the first underscore
     * and the first dot.
     */
    public static final String TEMP_FILE_PATTERN = "UPDATE_$VERSION.apk$TEMP";
    public static final String UPDATE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "//meta//ta//update";

    public FileDownloader downloader;
    /**
     * InitNotifierRunnable replaces this on the handler thread at download start and finish; the
     * other runnables use whichever instance is current.
     */
    public DownloadNotification notifier;
    /**
     * beginDownload loads this from the application; its md5 is the reference for both the
     * existing-file check and the check after download.
     */
    public VersionInfo updateInfo;

    public static final String EXTRA_TODO = "todo";

    /**
     * Static, so DownloadCallback and the runnables can read it without a service reference; it is
     * null until createOutputStream or getExistingDownloadSize sets it.
     */
    private static String apkFileName;
    private String downloadUrl;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the service, and
     * every DownloadCallback runnable is posted here.
     */
    public Handler handler;

    @SuppressLint("ShowToast")
    private FileDownloader.ProgressListener downloadCallback = new DownloadCallback(this);

    /**
     * The full VersionInfo travels through the application object, not the intent; beginDownload
     * reads it back with getUpdater. The "udpate_url" and "version_code" keys must match the ones
     * onStart reads.
     */
    public static void startDownload(final Activity activity, VersionInfo versionInfo) {
        ((MsApplication)activity.getApplication()).setUpdater(versionInfo);
        Intent intent = new Intent(activity, UpdateService.class);
        intent.putExtra(EXTRA_TODO, ACTION_DOWNLOAD_UPDATE);
        intent.putExtra("udpate_url", versionInfo.getUrl() + "");
        intent.putExtra("version_code", versionInfo.getVersion());
        activity.startService(intent);
    }

    public UpdateService() {
        this.handler = new Handler();
    }

    public static String getApkFileName() {
        return apkFileName;
    }

    public static void renameDownloadedFile(UpdateService updateService) {
        updateService.renameTempFile();
    }

    public static String getDownloadUrl(UpdateService updateService) {
        return updateService.downloadUrl;
    }

    /**
     * Sets apkFileName to the $TEMP name for this version and opens the file in append mode, so a
     * resumed download writes after the bytes getExistingDownloadSize already counted. On
     * FileNotFoundException it returns null, and beginDownload hands that null to FileDownloader.
     */
    private FileOutputStream createOutputStream(int versionCode) {
        apkFileName = TEMP_FILE_PATTERN.replace("$VERSION", "" + versionCode);
        File destDir = new File(UPDATE_DIR);
        if (!destDir.exists()) destDir.mkdirs();
        File destFile = new File(UPDATE_DIR, apkFileName);
        try {
            return new FileOutputStream(destFile,true);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Builds the Uri from the current apkFileName. Below API 24 (N) a file Uri is used; from N on
     * the Uri comes from the FileProvider, and FLAG_GRANT_READ_URI_PERMISSION lets the installer
     * open it.
     */
    public static Intent createInstallIntent(Context context) {
        String filePath = UPDATE_DIR + "/" + apkFileName;
        File apkFile = new File(filePath);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(apkFile);
        } else {
            uri = FileProvider.getUriForFile(context, "com.ralsanix.app.fileprovider", apkFile);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        install.setDataAndType(uri,"application/vnd.android.package-archive");
        return install;
    }

    /**
     * Example: in "UPDATE_57.apk$TEMP" the first underscore is at index 6 and the first dot at 9,
     * so substring(7, 9) gives "57". -1 is passed as NumberParser's fallback value.
     */
    private int parseVersionCode(String updateFileName) {
        int start = updateFileName.indexOf("_") + 1;
        int end = updateFileName.indexOf(".");
        String code = updateFileName.substring(start, end);
        return NumberParser.parseInt(code, -1);
    }

    // Returns the size of a partial download to resume from, or -1 if a verified apk is already present.
    private long getExistingDownloadSize(int versionCode) {
        // Every file whose name contains UPDATE is checked. A same-version $TEMP file gives the
        // resume length, and a same-version .apk is kept only if its md5 matches updateInfo.
        // Everything else is deleted, which clears out files from other versions.
        File updaterDir = new File(UPDATE_DIR);
        long existingSize = 0;
        if (updaterDir.exists())
        {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.contains("UPDATE"))
                        return true;
                    else
                        return false;
                }
            };
            File[] files = updaterDir.listFiles(filter);
            for (File file : files) {
                if (file.getName().endsWith("$TEMP") && versionCode == parseVersionCode(file.getName())) {
                    Logger.info("UPDATE", "find exist temp file");
                    existingSize = file.length();
                } else if (file.getName().endsWith(".apk") &&  versionCode == parseVersionCode(file.getName())) {
                    Logger.info("UPDATE", "find exist apk file");
                    // Set before hashing, so that on a match the createInstallIntent call in
                    // beginDownload points at this file.
                    apkFileName = file.getName();
                    try {
                        String savedMd5 = FileHasher.md5(file);
                        if (savedMd5.equalsIgnoreCase(updateInfo.getMd5())) {
                            Logger.info("UPDATE", "find exist ok apk file");
                            existingSize = -1;
                        }
                    } catch (IOException e) {}
                    // A same-version apk that fails the hash, or cannot be read, is deleted.
                    if (existingSize != -1) {
                        file.delete();
                    }
                } else {
                    file.delete();
                }
            }
        }
        return existingSize;
    }

    /**
     * If the package lookup fails, the current code stays 0. Example: with 56 installed, an
     * offered 57 returns false and an offered 56 returns true.
     */
    public static boolean isLatestVersion(Context context, int versionCode) {
        int currentVersionCode = 0;
        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            currentVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {}
        return currentVersionCode >= versionCode;
    }

    private void beginDownload(String downloadUrl, int versionCode) {
        // updateInfo must be loaded before getExistingDownloadSize, which compares files against
        // its md5.
        updateInfo = ((MsApplication)getApplication()).getUpdater();

        long existingBytes = getExistingDownloadSize(versionCode);
        // A verified apk for this version is already present: the service broadcasts completion,
        // opens the installer and stops without downloading.
        if (existingBytes == -1) {
            Logger.info("UPDATE","find exist update file");
            Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
            sendBroadcast(intent);
            Intent install = createInstallIntent(this);
            startActivity(install);
            stopSelf();
        } else {
            Logger.info("UPDATE", "start download");
            // existingBytes is the resume offset for the append-mode stream, and
            // createOutputStream sets apkFileName to the same $TEMP name the length was read from.
            downloader = new FileDownloader(downloadUrl, createOutputStream(versionCode), existingBytes);
            downloader.addListener(downloadCallback);
            downloader.start();
        }
    }

    /**
     * Looks for this package's process with IMPORTANCE_FOREGROUND; a null process list, or
     * reaching the end of the list without a match, gives false. Callers use the result to choose
     * between installing at once and broadcasting, and to decide whether a failure shows a toast.
     */
    public boolean isAppInForeground() {
        Context context = getApplicationContext() == null ? this : getApplicationContext();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        } else {
            Iterator iterator = appProcesses.iterator();
            ActivityManager.RunningAppProcessInfo appProcessInfo;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }
                appProcessInfo = (ActivityManager.RunningAppProcessInfo)iterator.next();
            } while (!appProcessInfo.processName.equals(packageName) || appProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            return true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // The default onStartCommand calls this. Only ACTION_DOWNLOAD_UPDATE is handled; intents
        // without EXTRA_TODO, or with any other value, do nothing.
        if (intent != null && intent.getStringExtra(EXTRA_TODO) != null) {
            if (intent.getStringExtra(EXTRA_TODO).equals(ACTION_DOWNLOAD_UPDATE)) {
                downloadUrl = intent.getStringExtra("udpate_url");
                // -1 when the extra is missing.
                int versionCode = intent.getIntExtra("version_code", -1);
                beginDownload(downloadUrl, versionCode);
            }
        }
    }

    /**
     * Changes both the file on disk and the static apkFileName, so createInstallIntent afterwards
     * points at the final .apk name.
     */
    private void renameTempFile() {
        String cleanName = apkFileName.replace("$TEMP", "");
        File tempFile = new File(UPDATE_DIR, apkFileName);
        tempFile.renameTo(new File(UPDATE_DIR, cleanName));
        apkFileName = cleanName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
