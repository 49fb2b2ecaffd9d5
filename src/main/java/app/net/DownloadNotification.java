/*
 * Shows a download's progress as an ongoing status-bar notification with a custom layout, and
 * turns it into a tappable, auto-cancelling entry when the download fails or completes. The
 * constructor builds the RemoteViews first and then the Notification that embeds them. Every later
 * update changes those shared RemoteViews and posts the same Notification again under one fixed
 * id, so show, cancel and all updates address the same entry. updateProgress and throttledUpdate
 * convert byte counts into a percentage and a size label.
 */
package app.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.UpdateService;
import com.ralsanix.app.R;

import java.text.DecimalFormat;

public class DownloadNotification {

	private Context context;

	private RemoteViews remoteViews;

	private NotificationManager notificationManager;

	private static final int notificationId = 33333333;

	private Notification notification;


	/**
	 * Truncates toward zero: current 250 of total 1000 gives 25. Null or zero in either argument
	 * yields 0, which also keeps a zero total from being divided by.
	 */
	private int percent(Long current, Long total) {
		if (current == null || total == null || current == 0 || total == 0) {
			return 0;
		}
		return (int) (current.doubleValue() / total.doubleValue() * 100.0);
	}

	/**
	 * Sizes above 1024 KB print in MB with one decimal, the rest as whole KB. For example, 1536000
	 * bytes is 1500 KB, giving "1.5MB", and 512000 bytes gives "500KB". Exactly 1048576 bytes
	 * gives "1024KB" because the test is strict.
	 */
	public static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("0.0");
		Double k = size / 1024.0;
		if (k > 1024) {
			Double m = k / 1024;
			return df.format(m) + "MB";
		} else {
			return k.longValue() + "KB";
		}
	}

	private void initRemoteViews() {
		remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.layout_download);
		remoteViews.setTextViewText(R.id.tvAppName, "ta.apk");
		remoteViews.setTextViewText(R.id.tvState, "0/0");
		// Indeterminate until the first progress update supplies a real percentage.
		remoteViews.setProgressBar(R.id.pbProcess, 100, 0, true);
	}

	private void initNotification() {
		Notification n = new Notification(R.mipmap.ic_launcher, "开始下载", System.currentTimeMillis());
		
		n.icon = R.mipmap.ic_launcher;
		// Ongoing, so the user cannot swipe it away while the download runs; failure and
		// completion replace this flag with auto-cancel.
		n.flags = Notification.FLAG_ONGOING_EVENT;
		n.contentView = remoteViews;
		Intent intent = new Intent();
		intent.setClass(context, MsApplication.getInstance().getSigninClass());
		// FLAG_CANCEL_CURRENT with request code 200 drops any earlier pending intent under that
		// code before this one is created.
		n.contentIntent = PendingIntent.getActivity(context, 200, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification = n;
	}

	/**
	 * initRemoteViews must run before initNotification, which stores remoteViews as the content
	 * view.
	 */
	public DownloadNotification(Context context) {
		this.context = context;
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		initRemoteViews();
		initNotification();
	}

	public void show() {
		notificationManager.notify(notificationId, notification);
	}

	public void cancel() {
		notificationManager.cancel(notificationId);
	}

	public void updateProgress(long totalSize, long currentSize) {
		// The bar's maximum is 100, so the computed percentage is passed directly as the position.
		remoteViews.setProgressBar(R.id.pbProcess, 100, percent(currentSize, totalSize), false);
		remoteViews.setTextViewText(R.id.tvState, formatSize(currentSize) + "/" + formatSize(totalSize));
		show();
	}

	public void showFailure(String url) {
		remoteViews.setTextViewText(R.id.tvState, "下载失败");
		
		// Replaces the ongoing flag, so a tap now dismisses the entry.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent();
		intent.setClass(context, MsApplication.getInstance().getSigninClass());
		notification.contentIntent = PendingIntent.getService(context, 200, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		show();
	}

	public void showComplete() {
		remoteViews.setProgressBar(R.id.pbProcess, 100, 100, false);
		remoteViews.setTextViewText(R.id.tvState, "下载完成");
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Tapping the finished entry starts the install intent built by UpdateService.
		Intent intent = UpdateService.createInstallIntent(context);
		notification.contentIntent = PendingIntent.getActivity(context, 200, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		show();
	}

	public void refresh() {
		show();
	}

	/**
	 * Counts throttledUpdate calls; it is public, so other code can read or reset it.
	 */
	public int updateCount = 0;

	/**
	 * Makes the same view changes as updateProgress but counts calls. Every hundredth call
	 * rebuilds the Notification through initNotification instead of posting it, which resets its
	 * flags and content intent to the initial ongoing state. All other calls post it again.
	 */
	public void throttledUpdate(long totalSize, long currentSize) {

		remoteViews.setProgressBar(R.id.pbProcess, 100, percent(currentSize, totalSize), false);
		remoteViews.setTextViewText(R.id.tvState, formatSize(currentSize) + "/" + formatSize(totalSize));
		updateCount++;
		// 每 100 次更新重建通知，其余情况直接刷新
		if (updateCount % 100 == 0) {
			initNotification();
		} else {
			show();
		}
	}
}
