/*
 * Holds process-wide state for the app: a static instance and cache path, the list of open
 * activities, the bound MsService, and pay and update targets. onCreate binds MsService through
 * ServiceLink, which stores the unwrapped service with attachService. initCachePath must run
 * before the cache methods, which all build paths from the static cachePath. addActivity keeps at
 * most one tracked activity per class, and finishAll finishes them. The remaining helpers pick
 * activity classes or page names from the package name or AppConfig.appId.
 */
package com.meta.chat.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.storage.AccountStore;
import app.storage.ImageLoader;

import app.model.UserProfile;
import app.model.VersionInfo;

import com.meta.chat.PayActivity;
import com.meta.chat.PayPackageActivity;
import com.meta.chat.PayTypeActivity;

import app.util.CommonUtils;
import app.util.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.config.AppConfig;
import app.config.MessageService;

import app.net.ApiManager;
import app.net.NetworkChecker;
import app.net.TaskContext;

public class MsApplication extends Application {
	
	/**
	 * Accepts only a binder whose runtime class is exactly MsService.LocalBinder; any other binder
	 * is ignored, and a disconnect leaves the stored service in place.
	 */
	public class ServiceLink implements ServiceConnection {

		private ServiceLink() {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service.getClass() == MsService.LocalBinder.class) {
				attachService(MsApplication.this, ((MsService.LocalBinder)service).getService());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
	}

	/**
	 * Assigned in onCreate, so it is null before the application has been created.
	 */
	private static MsApplication instance;
	
	/**
	 * Set only by initCachePath; until that runs it is null.
	 */
	private static String cachePath;
	
	/**
	 * Kept to at most one activity per class name by addActivity; entries leave only through
	 * addActivity or removeActivity.
	 */
	private List<Activity> activities = new ArrayList<Activity>();
	
	private MsService service;
	
	private MessageService config;
	
	/**
	 * Set together with payExtras by setPayTarget and read by createPayIntent.
	 */
	private Class<?> payClass;
	
	private Bundle payExtras;
	
	public int counter = 0;
	
	public List<UserProfile> listeners = new LinkedList<UserProfile>();
	
	private VersionInfo updater;

    /**
     * Static so the inner ServiceLink can set the field on a given instance; it returns the same
     * service it was passed.
     */
    public static MsService attachService(MsApplication instance, MsService server) {
        instance.service = server;
        return server;
    }
	
	public boolean isHuawei(){
		if("huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)){
			
		}
		return false;
	}
	
	/**
	 * 判断服务是否开启
	 * 
	 * @return
	 */
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Services that are only bound and not started are skipped, so a bound-only
			// UpdateService counts as not running.
			if (!service.started) {
				continue;
			}
			if (service.service.getClassName().equals(UpdateService.class.getName())) {
				return true;
			}
		}
		return false;
	}

	public static String getCachePath(){
		return cachePath;
	}
	
	public static MsApplication getInstance() {
		return instance;
	}
	
	public boolean canShow(final Context context) {
		return true;
	}
	
	/**
	 * 移除当前的Activity
	 * @param activity
	 */
	public void removeActivity(Activity activity) {
		activities.remove(activity);
	}
	
	/**
	 * Any exception is swallowed, so a missing entry or unset cache path does nothing visible.
	 */
	public void deleteCachedFile(String root, String imgkey){
		try {
			deleteRecursive(new File(cachePath + "/" + root, imgkey));
		} catch (Exception e) {}
	}
	
	public void clearUserCache(String root, String userId){
		try {
			// Each user has two cached URLs; each is removed from disk under its MD5 name inside
			// root and also dropped from the image loader's memory.
			String[] urls = new String[]{
					UserProfile.buildUsernameUrl(userId),
					UserProfile.buildUserUrlNoSize("U" + userId, "U" + userId)
			};
			for(String url : urls){
				deleteRecursive(new File(cachePath + "/" + root, CommonUtils.md5(url)));
				ImageLoader.getInstance(this).removeFromMemory(url);
			}
		} catch (Exception e) {
			
		}
	}
	
	public void setPayTarget(Class<?> clas, Bundle ext){
		this.payClass = clas;
		this.payExtras = ext;
	}
	
	public void setUpdater(VersionInfo updater){
		this.updater = updater;
	}
	
	/**
	 * 格式化单位
	 * @param size
	 * @return
	 */
	public String formatFileSize(long size){
		// Example: 1536 gives 1536 / 1024 = 1.5, printed as "1.50K"; the pattern has no forced
		// integer digit, so 0 prints as ".00B".
		java.text.DecimalFormat df = new java.text.DecimalFormat("#.00");
		String fileSizeString = "";
		if (size < 1024) {
			fileSizeString = df.format((double) size) + "B";
		} else if (size < 1048576) {
			fileSizeString = df.format((double) size / 1024) + "K";
		} else if (size < 1073741824) {
			fileSizeString = df.format((double) size / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) size / 1073741824) + "G";
		}
		return fileSizeString;
	}
	
	public void addActivity(Activity activity) {
		// An older activity of the same class is taken out of the list and finished before the new
		// one is appended; the break stops the scan right after the removal shifts the indexes.
		for(int i = 0;i < activities.size();i++){
			Activity old = activities.get(i);
			if(old.getClass().getName().equals(activity.getClass().getName())){
				activities.remove(i);
				old.finish();
				break;
			}
		}
		activities.add(activity);
	}
	
	public boolean checkVip(final Context context) {
		
		// The stored user is read again on every call, so a VIP change takes effect on the next
		// check.
		AccountStore config = new AccountStore(this);
		
		if(!config.getUser().isVip()){
			// The dialog is non-blocking: false is returned at once, and the callback later opens
			// the package activity.
			DialogHelper.showMessage(context, "开通VIP可使用更多高级功能哦！", new Handler.Callback() {
				
				@Override
				public boolean handleMessage(Message msg) {
					context.startActivity(new Intent(context, MsApplication.getInstance().getPackageActivityClass()));
					return false;
				}
			});
			return false;
		}
		
		return true;
	}
	
	public void clearCache() {
		// The cache folder itself is kept and only its children are deleted; listFiles returns
		// null when the folder is missing, so the method stops there.
		ApiManager.getInstance().releaseCache();
		File[] files = new File(cachePath).listFiles();
		if(files == null){
			return;
		}
		for(File file : files){
			deleteRecursive(file);
		}
	}
	
	/**
	 * Directories are emptied depth-first before their own delete, because File.delete fails on a
	 * non-empty directory; a path that is neither file nor directory is left alone, and delete
	 * results are ignored.
	 */
	public void deleteRecursive(File fileOrDirectory) {
		if(fileOrDirectory.isFile()){
			fileOrDirectory.delete();
		}else if(fileOrDirectory.isDirectory()){
			File[] subFiles = fileOrDirectory.listFiles();
			if(subFiles != null && subFiles.length != 0){
				for(int i = 0;i < subFiles.length;i++){
					deleteRecursive(subFiles[i]);
				}
				fileOrDirectory.delete();
			}else{
				fileOrDirectory.delete();
			}
		}
	}
	
	/**
	 * Leaves the app: every screen is finished.
	 */
	public void exitApp() {
		finishAll();
	}

	/**
	 * 删除所有的Activity
	 */
	public void finishAll() {
		// Activities are finished but stay in the list until removeActivity is called for them.
		for (Activity activity : activities) {
			activity.finish();
		}
	}
	
	/**
	 * @return  缓存大小
	 */
	public String getCacheSize() {
		File folder = new File(cachePath);
		// Returns an empty string rather than a size when the cache folder does not exist.
		if (folder.exists()) {
			return formatFileSize(getDirSize(folder));
		}
		return "";
	}
	
	public Class<?> loadClass(String clas){
		Class<?> activity = null;
		try {
			// A short name gets the package prefix, so "SigninActivity" becomes
			// "com.meta.chat.SigninActivity"; an unknown class yields null.
			if(!clas.startsWith("com.meta.chat")){
				clas = "com.meta.chat." + clas;
			}
			activity = Class.forName(clas);
		} catch(ClassNotFoundException e) { 
		    e.printStackTrace();
		}
		return activity;
	}
	
	public int getActivityCount() {
		return activities.size();
	}
	
	public MessageService getConfig() {
		// Created lazily with the username stored at the first call and reused afterwards.
		if (config == null) {
			config = new MessageService();
			AccountStore accountStore = new AccountStore(getApplicationContext());
			config.init(getApplicationContext(), accountStore.getUsername());
		}
		return config;
	}
	
	/**
	 * 取得文件夹大小
	 * @param f
	 * @return
	 */
	public long getDirSize(File f) {
		long size = 0;
		try {
			File flist[] = f.listFiles();
			// listFiles returns null for a path that is not a directory; the resulting exception
			// is caught and the sum gathered so far is returned, 0 in that case.
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getDirSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
		} catch (Exception e) {
		}
		return size;
	}
	
	public String getMetaData(String name){
		PackageManager p = getPackageManager(); 
		ApplicationInfo ai;
		String ms = "";
		try {
			ai = p.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// ms stays "" when the package lookup fails or the key is not declared.
			if(ai.metaData != null && ai.metaData.get(name) != null){
				ms = ai.metaData.get(name).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ms;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// bindService returns before the connection exists, so getService can still be null after
		// onCreate.
		TaskContext.init(getApplicationContext());
		bindService(new Intent(this, MsService.class), new ServiceLink(), Context.BIND_AUTO_CREATE);
		instance = this;
		try{
			// A failure while reading the network state leaves ApiManager's flag untouched.
			ApiManager.getInstance().setNetConnected(NetworkChecker.getInstance(this).isConnected());
		} catch (Exception e) {}
	}
	
	public Class<?> getSigninClass(){
		Class<?> activity;
		// The package name chooses the sign-in screen; loadClass returns null if that class is
		// absent.
		if(getPackageName().equals("com.ralsanix.app")){
			activity = loadClass("BeachActivity");
		} else {
			activity = loadClass("SigninActivity");
		}
		return activity;
	}
	
	public Class<?> getPayActivityClass(){
		return PayActivity.class;
	}
	
	public Class<?> getPayPackageClass(){
		return PayPackageActivity.class;
	}
	
	public Intent createPayIntent(Context context) {
		Intent intent = null;
		// Returns null when no pay target was set; extras are attached only when present.
		if(payClass != null){
			intent = new Intent(context, payClass);
			if(payExtras != null){
				intent.putExtras(payExtras);
			}
		}
		return intent;
	}
	
	public Class<?> getPayTypeClass(){
		Class<?> activity = PayTypeActivity.class;
		// For appId "1" the tab variant is tried and, if it cannot be loaded, PayTypeActivity is
		// kept.
		if(AppConfig.appId.equals("1")){
			try {
				activity = Class.forName("com.meta.chat.PayTypeTabActivity");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return activity;
	}
	
	public Class<?> getPackageActivityClass(){
		return PayPackageActivity.class;
	}

	/**
	 * Card purchases go to the same screen as packages.
	 */
	public Class<?> getCardActivityClass(){
		return getPackageActivityClass();
	}
	
	public MsService getService(){
		// Null until onServiceConnected has attached the service; callers check for it.
		return service;
	}
	
	public VersionInfo getUpdater(){
		return updater;
	}
	
	public String getWallPage(){
		String appId = AppConfig.appId;
		String page = "Wall";
		// Only appIds "1", "2" and "6" have their own wall page; every other id uses "Wall".
		if(appId.equals("1")){
			page = "WallTcza";
		}else if(appId.equals("2")){
			page = "WallList";
		}else if(appId.equals("6")){
			page = "WallAzc";
		} 
		
		return page;
	}
	
	public void initCachePath(){
    	File cache;
    	// With mounted external storage a fixed folder under its root is used and created if
    	// absent, otherwise the internal cache directory; the mkdirs result is not checked.
    	String status = Environment.getExternalStorageState();    
    	if(status.equals(Environment.MEDIA_MOUNTED)){
    		cache = new File(Environment.getExternalStorageDirectory() + "/meta/ta/");
    		if (!cache.exists()){
    			cache.mkdirs();
    		}
    	}else{
    		cache = getApplicationContext().getCacheDir();
    	}
    	cachePath = cache.getAbsolutePath();
	}
	
}
