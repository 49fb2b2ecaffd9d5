/*
 * Runs on the service handler once the download completes. It checks the file's md5 against the
 * server value and renames the $TEMP file to its final apk name. It then either starts the
 * installer directly when the app is in the foreground or broadcasts ACTION_DOWNLOAD_COMPLETE
 * otherwise, and finally stops the service.
 */
package com.meta.chat.app;

import android.content.Intent;
import android.widget.Toast;

import app.util.FileHasher;
import app.util.Logger;

import java.io.File;
import java.io.IOException;

public class DownloadFinishRunnable implements Runnable {
    public final DownloadCallback callback;

    public DownloadFinishRunnable(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
    	try {
    		// The file is hashed here for the log and again in the check below; both use the $TEMP
    		// name, which renameDownloadedFile strips only later.
    		String newMd = FileHasher.md5(new File(UpdateService.UPDATE_DIR, UpdateService.getApkFileName()));
            Logger.info("UPDATE", "file md5:" + newMd + " servermd5:" + callback.service.updateInfo.getMd5());
	        if (!FileHasher.md5(new File(UpdateService.UPDATE_DIR, UpdateService.getApkFileName())).equalsIgnoreCase(callback.service.updateInfo.getMd5())) {
	        	callback.handleMd5Mismatch(callback);
	            return;
	        }
    	} catch(IOException e) {
    		callback.handleMd5Mismatch(callback);
    		return;
    	}

    	Logger.info("UPDATE", "update file name ");

    	// The rename must come before createInstallIntent, which builds its Uri from the renamed
    	// apkFileName.
    	UpdateService.renameDownloadedFile(callback.service);
    	callback.service.notifier.showComplete();


        if (callback.service.isAppInForeground()) {
            Intent install = UpdateService.createInstallIntent(callback.service);
            callback.service.startActivity(install);
            Toast.makeText(callback.service, "更新下载完成,准备安装", Toast.LENGTH_SHORT).show();
            Logger.info("UPDATE", "start install");
        } else {
            Intent intent = new Intent(UpdateService.ACTION_DOWNLOAD_COMPLETE);
            callback.service.sendBroadcast(intent);
            Logger.info("UPDATE", "send broadcast to install");
        }

        callback.service.stopSelf();
    }
}
