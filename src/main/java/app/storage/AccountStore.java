/*
 * Keeps per-account state in a private SharedPreferences file named after the package plus
 * ".Account" and in a per-user folder under MsApplication's cache path. The stored username and
 * password are read once in the constructor; the typed getters and the put*2 setters prefix every
 * key with the current username and a colon, so one preferences file holds values for several
 * accounts side by side. getUser and saveUser map a UserProfile onto those prefixed keys, and the
 * inner UsageCounter keeps per-day counts as a JSON string under two more prefixed keys. Changing
 * the username through login or loadOrCreateAccount changes which keys later reads and writes
 * reach.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;

import app.model.JsonItem;
import app.model.SearchCondition;
import app.model.UserProfile;

import com.meta.chat.app.MsApplication;

import app.util.CommonUtils;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class AccountStore{
	
	/**
	 * Created lazily by getUserDir and then reused, so it stays bound to the username that was
	 * current at the first call even if the username changes later.
	 */
	public File userDir;
	public SharedPreferences prefs;
	public Context context;
	private String username, password;
	
	
	/**
	 * Missing stored credentials come back as empty strings, so isLoggedIn reports false until
	 * login or saveCredentials has stored a name.
	 */
	public AccountStore(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(
				context.getPackageName()+".Account", Context.MODE_PRIVATE);
		if(prefs!=null){
			username=prefs.getString("username", "");
			password=prefs.getString("password", "");
		}
	}

	public SearchCondition createHelper(){
		return new SearchCondition(this);
	}

	/**
	 * The destination is the given name inside getUserDir(), which creates that folder on first
	 * use; the third argument is passed straight through to CommonUtils.copyFile.
	 */
	public void copyFileToUserDir(File file, String name) {
		File destFile = new File(getUserDir(), name);
		CommonUtils.copyFile(file, destFile, true);
	}

	public void deleteUserFile(String name) {
		File file = new File(getUserDir(), name);
		if (file.exists() & file.isFile()) {
			file.delete();
		}
	}
	
	/**
	 * The avatar is the file named "U" followed by the username in the user folder;
	 * Drawable.createFromPath yields null when that file cannot be read or decoded.
	 */
	public Drawable getAvatar(){
		return this.loadDrawable("U"+username);
	}
	
	/**
	 * The try block means a stored value of another type, which makes SharedPreferences throw
	 * ClassCastException, returns defValue instead of failing the caller.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		try {
			return prefs.getBoolean(username + ":" + key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}
	
	/**
	 * Config values live under username:config:key as written by saveConfig, and an unset key
	 * reads as an empty string, which QuotaLimiter treats as a signal to use its built-in default.
	 */
	public String getConfig(String key) {
		return this.getString("config:" + key, "");
	}
	
	public UsageCounter newUsageCounter(){
		return new UsageCounter();
	}

	public Drawable loadDrawable(String name) {
		return Drawable.createFromPath(new File(getUserDir(), name).getAbsolutePath());
	}

	/**
	 * Returns null both for a null name and for any failure opening the file, so callers must
	 * check for null; closing the returned stream is left to the caller.
	 */
	public InputStream openUserFile(String name) {
		if (name != null) {
			try {
				return new FileInputStream(new File(getUserDir(), name));
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public int getInt(String key, int defValue) {
		try {
			return prefs.getInt(username + ":" + key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}
	
	public long getLong(String key, long defValue) {
		try {
			return prefs.getLong(username + ":" + key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	public String getPassword() {
		return password;
	}

	public String getString(String key, String defValue) {
		try {
			return prefs.getString(username + ":" + key, defValue);
		} catch (Exception e) {
			return defValue;
		}
	}

	/**
	 * Builds the profile purely from the prefixed keys written by saveUser; fields never saved
	 * fall back to 0, an empty string, "false", or 384 for sex, while the username comes from the
	 * in-memory field.
	 */
	public UserProfile getUser() {
		UserProfile user = new UserProfile("");
		user.put("name", this.getString("name", ""));
		user.put("userid", this.getInt("userid", 0));
		user.put("groupid", this.getInt("groupid", 0));
		user.put("balance", this.getInt("balance", 0));
		user.put("username", username);
		user.put("prostate", this.getInt("prostate", 0));
		user.put("alum", this.getString("alum", ""));
		user.put("sex", this.getInt("sex", 384));
		user.put("hascard", this.getString("hascard", "false"));
		user.put("isvip", this.getString("isvip", "false"));
		return user;
	}
	
	public String getUsername(){
		return username;
	}
	
	public File getUserDir() {
		if (userDir == null) {
			userDir = new File(new File(MsApplication.getCachePath()), username);
			if (!userDir.exists()) {
				userDir.mkdirs();
			}
		}
		return userDir;
	}

	public Boolean isLoggedIn() {
		return !(CommonUtils.isBlank(username));
	}

	/**
	 * The account name is DeviceInfo.getImsi(), or getDeviceId() when that is blank, and the
	 * password is its first five characters, so the name must have at least five characters or
	 * substring throws. Nothing is persisted here; saveCredentials has to follow.
	 */
	public void loadOrCreateAccount() {
		String myUsername;
		DeviceInfo di = new DeviceInfo(context);
		myUsername = di.getImsi();
		if (CommonUtils.isBlank(myUsername)) {
			myUsername = di.getDeviceId();
		}
		this.username = myUsername;
		this.password = myUsername.substring(0, 5);
	}

	/**
	 * Each config entry is committed separately under a config: prefix, so an exception part-way
	 * leaves the earlier entries written and is only printed.
	 */
	public void saveConfig(JsonItem config) {
		try {
			for (String s : config.getMap().keySet()) {
				Logger.info("config", "key:" + s + " Value:" + config.getString(s));
				putString2("config:" + s, config.getString(s));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * An existing file is deleted first, then the PNG bytes from CommonUtils.drawableToPng are
	 * written to a fresh stream; any write error is swallowed, so callers get no signal of
	 * failure.
	 */
	public void saveDrawable(Drawable d, String name) {
		File file = new File(this.getUserDir(), name);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			file.delete();
		}
		FileOutputStream ft;
		try {
			ft = new FileOutputStream(file);
			ft.write(CommonUtils.drawableToPng(d));
		} catch (Exception e) {

		}
	}
	
	/**
	 * The file name is the MD5 of the user URL built from "U" plus the username and the given
	 * name, placed in the images folder of the cache path, so the same pair always maps to the
	 * same file.
	 */
	public void saveImageBytes(byte[] bytes, String name) {
		name = CommonUtils.md5(UserProfile.buildUserUrl("U"+username, name));
		File file = new File(MsApplication.getCachePath()+"/images/", name);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Logger.error("xx", e.toString());
			}
		} else {
			file.delete();
		}
		FileOutputStream ft;
		try {
			ft = new FileOutputStream(file);
			ft.write(bytes);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Credentials are stored without the username prefix, which is what lets the constructor find
	 * them before any username is known.
	 */
	public void saveCredentials() {
		Editor editor = prefs.edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.commit();
	}
	
	/**
	 * Removes only the two unprefixed credential keys; every username-prefixed value stays in
	 * place, unlike clearAll.
	 */
	public void clearCredentials() {
		Editor editor = prefs.edit();
		editor.remove("username");
		editor.remove("password");
		editor.commit();
	}

	/**
	 * Each field is committed separately through putString2 and putInt2, so the values land under
	 * the current username's prefix.
	 */
	public void saveUser(UserProfile user) {
		this.putString2("name", user.getName());
		this.putInt2("userid", user.getUserId());
		this.putInt2("groupid", user.getGroupId());
		this.putInt2("balance", user.getBalance());
		this.putInt2("prostate", user.getProstate());
		this.putString2("alum", user.getString("alum"));
		this.putInt2("sex", user.getSex());
		this.putString2("hascard", user.getString("hascard"));
		this.putString2("isvip", user.getString("isvip"));
		
		//保存计数信息
		JsonItem counts = user.getCounterInfo();
		// The stored counts are replaced only when the profile carries a non-empty counter map;
		// otherwise the day's existing counts are kept.
		if(counts != null && counts.getMap().size()>0){
			this.newUsageCounter().setCounts(counts);
		}
	}

	/**
	 * Derives the password the same way as loadOrCreateAccount and persists both values at once,
	 * so the name again needs at least five characters.
	 */
	public void login(String username) {
		this.username = username;
		this.password = username.substring(0, 5);
		this.saveCredentials();
	}

	/**
	 * Wipes every key in the file, including the values of all accounts and the unprefixed
	 * credentials.
	 */
	public void clearAll() {
		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Each setter writes username:key and commits synchronously on its own call.
	 */
	public void putBoolean2(String key, boolean value) {
		prefs.edit().putBoolean(username + ":" + key, value).commit();
	}

	public void putInt2(String key, int value) {
		prefs.edit().putInt(username + ":" + key, value).commit();
	}
	
	public void putLong2(String key, long value) {
		prefs.edit().putLong(username + ":" + key, value).commit();
	}

	public void putString2(String key, String value) {
		prefs.edit().putString(username + ":" + key, value).commit();
	}

	public void removeKey(String key) {
		prefs.edit().remove(username + ":" + key).commit();
	}

	public void clearAccountUnread() {
		removeKey("account_unread");
	}
	
	/**
	 * Counts reset each calendar day: the initializer loads the saved JSON only when count-key
	 * equals today's yyyyMMdd stamp, and otherwise starts from an empty object. For example, if
	 * count-key still holds yesterday's stamp, counts starts as {} and the next save overwrites
	 * both keys.
	 */
	public class UsageCounter{
		public JsonItem counts;
		public String date;
		
		{
			date = CommonUtils.formatTime(System.currentTimeMillis(),"yyyyMMdd");
			if(getString("count-key", "").equals(date)){
				counts = new JsonItem(getString("count-value", "{}"));
			}
			else{
				counts = new JsonItem("{}");
			}
		}

		
		/**
		 * Serializes the map by hand with every value quoted as a string, for example
		 * {"chat":"3","meet":"1"}, then stores it together with the counter's date so that a later
		 * counter on the same day reloads it.
		 */
		private void saveCounts(){
			Map<String, String> map = counts.getMap();
			String vv = "{";
			for(String key : map.keySet()){
				if(vv.length()>1){
					vv += ",";
				}
				vv += "\""+key +"\":\"" + map.get(key) + "\"";
			}
			vv += "}";
			
			putString2("count-value", vv);
			putString2("count-key", date);
		}
		
		/**
		 * Negative stored values are clamped to 0 so callers never see a count below zero.
		 */
		public int getCount(String type){
			int v = counts.getInt(type);
			if(v<0){
				return 0;
			}
			return v;
		}
		
		/**
		 * Replaces the whole map for the day and persists it stamped with this counter's date.
		 */
		public void setCounts(JsonItem cc){
			this.counts = cc;
			saveCounts();
		}
		
		public void setCount(String type, int value){
			counts.put(type, value);
			saveCounts();
		}
	}

}
