/*
 * Builds signed requests to a remote API and answers them from an in-memory or database cache when
 * the handler's priority allows. Otherwise it runs them as NetworkTask jobs whose results reach
 * the ResponseHandler. Callers usually go through dispatch, which picks a request method by the
 * handler's tag. Each method starts from buildParams, which adds the handler's headers to a base
 * of app id, current user id, token and a timestamp call id. Shared state is the singleton's user
 * id and token, the memory map, the per-user CacheDao and the netConnected flag; bindAccount must
 * run before database caching works, and setNetConnected(true) before most calls go out.
 */
package app.net;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import app.chatstore.CacheDao;
import app.chatstore.RelateDao;
import app.config.AppConfig;
import app.model.Article;
import app.model.CacheEntry;
import app.model.UserProfile;
import app.model.UserRelation;
import app.storage.AccountStore;
import app.storage.DeviceInfo;
import app.util.AppUtils;
import app.util.Logger;
import app.util.NumberParser;

import com.meta.chat.app.MsApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The per-request methods share one shape: check connectivity, build params, set the method name,
 * optionally consult the cache, then start a NetworkTask. A listener is added only when the result
 * must be cached or stored.
 */
public class ApiManager {
	/**
	 * Created by getInstance on first use; it is public, so it can also be read or replaced
	 * directly.
	 */
	public static ApiManager instance;
	/**
	 * Priority-1 cache keyed by params.buildQuery(); it lives only in memory and is emptied by
	 * clearCache.
	 */
	private Map<String, String> cacheMap = new HashMap<>();
	/**
	 * Empty means not loaded yet: buildBaseParams reloads it from AccountStore while it stays
	 * empty. login, register and getAccount overwrite it with the username the server returns.
	 */
	private String userId = "";

	/**
	 * Sent as the request secret. After login, register or getAccount it holds the first five
	 * characters of the user id rather than the stored password.
	 */
	private String token = "";
	/**
	 * Null until bindAccount runs; while it is null, database caching is skipped on both read and
	 * write.
	 */
	private CacheDao cacheStore;
	private AccountStore accountStore;

	/**
	 * Starts false, so every call that checks it answers with message 11 until
	 * setNetConnected(true). It is a boxed Boolean, so a null value would throw when the
	 * !netConnected checks unbox it.
	 */
	private Boolean netConnected = false;

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static ApiManager getInstance() {
		if (instance == null) {
			instance = new ApiManager();
		}
		return instance;
	}

	/**
	 * Upserts by key: a lookup chooses between update and insert, so each cache key keeps a single
	 * row. It does nothing when no CacheDao is bound.
	 */
	private void saveCache(String key, String json) {
		if (cacheStore != null) {
			CacheEntry entry = new CacheEntry(key, json);
			if (cacheStore.findByKey(entry.getKey()) != null) {
				cacheStore.update(entry);
			} else {
				cacheStore.insert(entry);
			}
		}
	}

	/**
	 * Every request starts here. The held id and token become API key and secret, and the call id
	 * is the current time in milliseconds, so two requests built in the same millisecond share it.
	 */
	private SignedParams buildBaseParams() {
		SignedParams ap = new SignedParams();
		ap.setServer("appv2");
		// Reloads only on an empty id, so after clearCache the next request picks up whatever
		// account is then stored. The reload also replaces the accountStore field with a fresh
		// store.
		if (TextUtils.isEmpty(userId)) {
			accountStore = new AccountStore(MsApplication.getInstance());
			this.userId = accountStore.getUsername();
			this.token = accountStore.getPassword();
		}
		ap.put("appid", AppConfig.appId);

		ap.setApiKey(userId);
		ap.setSecret(token);

		ap.put("sep", ",");
		ap.setCallId(String.valueOf(System.currentTimeMillis()));
		return ap;
	}

	/**
	 * Copies every handler header into the base parameters after the base values are set, in the
	 * map's iteration order. A null header map throws here.
	 */
	private SignedParams buildParams(Map<String, String> map) {
		SignedParams ap = buildBaseParams();
		for (String key : map.keySet()) {
			ap.put(key, map.get(key));
		}
		return ap;
	}

	/**
	 * Returns null both when nothing is stored for the key and when no CacheDao is bound, so
	 * callers treat the two cases the same.
	 */
	private CacheEntry getCacheEntry(String cacheKey) {
		CacheEntry entry = null;
		if (cacheStore != null) {
			entry = cacheStore.findByKey(cacheKey);
		}
		return entry;
	}

	// priority 1 answers from the memory cache, priority 2 from the database cache
	private Boolean answerFromCache(ResponseHandler handler, SignedParams api) {

		Boolean answer = false;
		// The key is params.buildQuery(), so the params must be complete before this call;
		// getList, getUserGoods, getContent and getGoods add their format first.
		String cacheKey = api.buildQuery();
		// Only priorities 1 and 2 can be answered here; any other priority returns false and goes
		// to the network. A hit sends message 1 with the cached JSON as obj and returns true so
		// the caller stops.
		switch (handler.getPriority()) {
		case 1:

			// A key mapped to an empty string counts as a miss. For example, with priority 1 and
			// "" stored, the check falls through and the request is sent again.
			if (cacheMap.containsKey(cacheKey)) {
				if (!TextUtils.isEmpty(cacheMap.get(cacheKey))) {
					Message msg = new Message();
					msg.obj = cacheMap.get(cacheKey);

					msg.what = 1;
					handler.sendMessage(msg);
					answer = true;
				}
			}
			break;

		case 2:
			String json = "";
			CacheEntry entry = getCacheEntry(cacheKey);
			// An empty stored JSON is also a miss, so a blank row never blocks a network call.
			if (entry != null && !TextUtils.isEmpty(entry.getJson())) {
				json = entry.getJson();
				Message msg = new Message();
				msg.obj = json;

				msg.what = 1;
				handler.sendMessage(msg);
				answer = true;
			}
			break;
		}
		return answer;
	}

	/**
	 * Checks the cache first, then the network. Every result is written to the database cache
	 * whatever the priority, so a later priority-2 call with the same query answers from it.
	 */
	public void getList(final ResponseHandler handler) {
		final SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("GetList");
		params.put("format",
				Article.TEMPLATE_SHORT);
		if (answerFromCache(handler, params)) {
			return;
		}

		if (!netConnected) {
			// Message 11 is sent with no obj whenever the flag is false; here that happens only
			// after a cache miss.
			handler.sendEmptyMessage(11);
			return;
		}
		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {

				// The key is rebuilt from the same params object that was checked before the
				// request, so reads and writes use the same key.
				saveCache(params.buildQuery(), result);
			}
		});
		task.start();
	}

	/**
	 * Never cached; the connected flag is checked before anything is built.
	 */
	public void getMeets(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("getMeets");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * Returns the flag as last set by setNetConnected; it starts false.
	 */
	public Boolean getNetConnected() {
		return netConnected;
	}

	/**
	 * Adds device details before sending; the tag "getUpdate" routes here.
	 */
	public void getApp(ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("getApp");

		addDeviceParams(handler.getContext(), params);
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * Cache-first like getList. The format asks for each good's id, title, thumbnail and
	 * description, plus quantity and expiry date.
	 */
	public void getUserGoods(final ResponseHandler handler) {
		final SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("getUserGoods");

		params.put(
				"format",
				"{'goodid':'{goodid}','good':\"<good>{'id':'{id}','title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>','des':'{description}'}</good>\",'qty':'{deposit}','date':'{expiredate}'}");
		if (answerFromCache(handler, params)) {
			return;
		}
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {
				// Every network result goes both to the database cache and to the app config,
				// whatever the priority.
				saveCache(params.buildQuery(), result);
				MsApplication.getInstance().getConfig().saveUserGoods(result);

			}
		});
		task.start();
	}

	/**
	 * Result handling depends on whose profile comes back: the current user's is saved to the
	 * account, and anyone else's updates the relation record.
	 */
	public void getUserInfo(final ResponseHandler handler) {
		final SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("getUserinfo");
		// When the requested username equals the current id, the query becomes "my_userinfo" plus
		// that id, the same query setUserInfo sets.
		if (!TextUtils.isEmpty(params.get("username"))) {
			if (params.get("username").equals(userId))
				params.setQuery("my_userinfo" + userId);
		}
		// answerFromCache runs after setQuery, so the cache lookup sees the adjusted params.
		if (answerFromCache(handler, params)) {
			return;
		}
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {

				UserProfile user = new UserProfile(result);


				// Compares against the user id held when the result arrives, which a login in
				// between may have changed.
				if (user.getUsername().equals(ApiManager.this.userId)) {
					new AccountStore(handler.getContext()).saveUser(user);
				} else {
					RelateDao dao = new RelateDao(MsApplication.getInstance(),
							ApiManager.this.userId);
					UserRelation att = dao.queryByUsername(user.getUsername());
					// fav is checked first: a profile with both fav and denys equal to 1 only gets
					// attention set to 1.
					if (user.getRelate().getInt("fav") == 1) {
						att.setAttention(1);
					} else if (user.getRelate().getInt("denys") == 1) {
						att.setShield("取消屏蔽");
					}
				}

				// Storage follows priority: 1 goes to the memory map, 3 is never stored, and every
				// other value, including 2 and 0, goes to the database cache. For example,
				// priority 0 is never answered from cache but still writes to the database.
				switch (handler.getPriority()) {
					case 1:
						cacheMap.put(params.buildQuery(), result);
						break;
					case 3:
						break;
					default:
						saveCache(params.buildQuery(), result);
						break;
				}

			}
		});
		task.start();
	}

	/**
	 * Returns "" before any account is loaded and after clearCache.
	 */
	public String getCurrentUserId() {
		return userId;
	}

	/**
	 * Cache-first list request; results are stored by priority as in getUserInfo.
	 */
	public void getUserList(final ResponseHandler handler) {
		final SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("getUserlist");
		if (answerFromCache(handler, params)) {
			return;
		}
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {
				switch (handler.getPriority()) {
					case 1:
						cacheMap.put(params.buildQuery(), result);
						break;
					case 3:
						break;
					default:
						saveCache(params.buildQuery(), result);
						break;
				}
			}
		});
		task.start();
	}

	/**
	 * Uses the handler tag as method, API key and secret, replacing the user credentials from
	 * buildBaseParams. Reached through dispatch with tag "SendCodex", so all three become that
	 * tag.
	 */
	public void sendCode(ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod(handler.getTag());
		params.setApiKey(handler.getTag());
		params.setSecret(handler.getTag());
		addDeviceParams(handler.getContext(), params);
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * Routes by exact, case-sensitive tag match; tags that match nothing go to request, which
	 * sends the tag as the server method. Some tags differ from the method sent: "fee" sends
	 * "getfee", "recharge" sends "pay", and "registx" and "getGoodSetx" send the tag itself.
	 */
	public void dispatch(ResponseHandler handler) {
		try {

			if (handler.getTag().equals("login")) {
				login(handler);
			} else if (handler.getTag().equals("registx")) {
				register(handler);
			} else if (handler.getTag().equals("SendCodex")) {
				sendCode(handler);
			} else if (handler.getTag().equals("getConfig")) {
				getConfig(handler);
			} else if (handler.getTag().equals("getUsers")) {
				getUserList(handler);
			} else if (handler.getTag().equals("getUserInfo")) {
				getUserInfo(handler);
			} else if (handler.getTag().equals("setMsg")) {
				setMsg(handler);
			} else if (handler.getTag().equals("setUserinfo")) {
				setUserInfo(handler);
			} else if (handler.getTag().equals("setCond")) {
				setCond(handler);
			} else if (handler.getTag().equals("getUpdate")) {
				getApp(handler);
			} else if (handler.getTag().equals("setUser")) {
				setUser(handler);
			} else if (handler.getTag().equals("upload")) {
				upload(handler);
			} else if (handler.getTag().equals("delFile")) {
				delFile(handler);
			} else if (handler.getTag().equals("setAcc")) {
				setAcc(handler);
			} else if (handler.getTag().equals("getAcc")) {
				getAccount(handler);
			} else if (handler.getTag().equals("getGoodSetx")) {
				getGoodSet(handler);
			} else if (handler.getTag().equals("getGoods")) {
				getGoods(handler);
			} else if (handler.getTag().equals("getUserGoods")) {
				getUserGoods(handler);
			} else if (handler.getTag().equals("buy")) {
				buy(handler);
			} else if (handler.getTag().equals("setGift")) {
				setGift(handler);
			} else if (handler.getTag().equals("sendMsg")) {
				sendMsg(handler);
			} else if (handler.getTag().equals("setTag")) {
				setTag(handler);
			} else if (handler.getTag().equals("track")) {
				track(handler);
			} else if (handler.getTag().equals("fee")) {
				getFee(handler);
			} else if (handler.getTag().equals("getList")) {
				getList(handler);
			} else if (handler.getTag().equals("getContent")) {
				getContent(handler);
			} else if (handler.getTag().equals("recharge")) {
				pay(handler);
			} else if (handler.getTag().equals("GetMeets")) {
				getMeets(handler);
			} else if (handler.getTag().equals("setMeet")) {
				setMeet(handler);
			} else if (handler.getTag().equals("addToMeet")) {
				addToMeet(handler);
			} else if (handler.getTag().equals("buyMeet")) {
				buyMeet(handler);
			} else if (handler.getTag().equals("click")) {
				click(handler);
			} else if (handler.getTag().equals("sendBottle")) {
				sendBottle(handler);
			} else if (handler.getTag().equals("getBottle")) {
				getBottle(handler);
			} else if (handler.getTag().equals("setBottle")) {
				setBottle(handler);
			} else {
				request(handler);
			}

		} catch (Exception e) {

			// Any exception while building or starting a request, such as a null tag or a
			// non-numeric gift quantity, is only logged; the handler then gets no message at all.
			Logger.error("task", "ERROR:" + handler.getTag(), e);
		}
	}

	/**
	 * Signs with the account store's credentials instead of the held id and token, so it works
	 * before userId is known. loadOrCreateAccount is called before the username and password are
	 * read.
	 */
	public void login(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		final AccountStore account = new AccountStore(handler.getContext());
		account.loadOrCreateAccount();
		SignedParams params = buildParams(handler.getHeaders());
		params.setServer("appv2");
		params.setApiKey(account.getUsername());
		params.setSecret(account.getPassword());
		// The call id is regenerated here, after buildBaseParams already set one.
		params.setCallId(String.valueOf(System.currentTimeMillis()));
		params.put(
				"format",
				"{'username':'{username}','name':'{name}','userid':'{userid}','balance':'{balance}','sex':'{sex}','hascard':'{card}','isvip':'{isvip}','prostate':'{prostate}'}");

		params.setMethod("login");
		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {

				// Only a non-empty username counts as success; then the held id and token change,
				// and the account is logged in and the profile saved.
				UserProfile user = new UserProfile(result);
				if (!TextUtils.isEmpty(user.getUsername())) {
					ApiManager.this.userId = user.getUsername();
					// The token is the first five characters of the username, so the username must
					// be at least five characters long or substring throws inside the callback.
					ApiManager.this.token = ApiManager.this.userId
							.substring(0, 5);
					account.login(ApiManager.this.userId);
					account.saveUser(new UserProfile(result));

				}
			}
		});
		task.start();
	}

	/**
	 * Plain network call; the tag "recharge" routes here.
	 */
	public void pay(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("pay");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * Signs with the fixed key and secret "regist" and sends the store's username and password as
	 * ordinary parameters, plus device details. The method name is the handler tag, "registx" when
	 * reached through dispatch.
	 */
	public void register(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}

		final AccountStore account = new AccountStore(handler.getContext());
		account.loadOrCreateAccount();

		SignedParams params = buildParams(handler.getHeaders());
		params.setServer("appv2");
		params.setApiKey("regist");
		params.setSecret("regist");
		params.put("username", account.getUsername());
		params.put("password", account.getPassword());

		params.setCallId(String.valueOf(System.currentTimeMillis()));
		params.put(
				"format",
				"{'username':'{username}','name':'{name}','userid':'{userid}','balance':'{balance}','sex':'{sex}','hascard':'{card}','isvip':'{isvip}','prostate':'{prostate}'}");

		params.setMethod(handler.getTag());
		addDeviceParams(handler.getContext(), params);
		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {
				// Same success handling as login: a non-empty username replaces the held id and
				// token.
				UserProfile user = new UserProfile(result);

				if (!TextUtils.isEmpty(user.getUsername())) {
					ApiManager.this.userId = user.getUsername();
					ApiManager.this.token = ApiManager.this.userId
							.substring(0, 5);
					account.login(ApiManager.this.userId);
					account.saveUser(new UserProfile(result));
				}
			}
		});
		task.start();
	}

	/**
	 * Plain network call with no caching or result handling.
	 */
	public void sendBottle(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("sendBottle");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * The tag "sendMsg" maps to the server method "send".
	 */
	public void sendMsg(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("send");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	public void setAcc(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("setAcc");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}



	/**
	 * Takes the id and password from the given store and opens a CacheDao for that user id. Until
	 * this runs, priority-2 lookups miss and no result is persisted; calling it again with another
	 * account switches the cache to that user.
	 */
	public void bindAccount(AccountStore acc) {
		this.userId = acc.getUsername();
		this.token = acc.getPassword();
		cacheStore = new CacheDao(MsApplication.getInstance(), userId);
	}

	public void setBottle(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("setBottle");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * Unlike setUserInfo, this sets the bare query "my_userinfo" without the user id. The returned
	 * profile is saved to the account, then stored by priority.
	 */
	public void setCond(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		final SignedParams params = buildParams(handler.getHeaders());

		params.setQuery("my_userinfo");
		params.setMethod("setCond");

		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {

				UserProfile user = new UserProfile(result);
				AccountStore account = new AccountStore(handler.getContext());
				account.saveUser(user);

				switch (handler.getPriority()) {
					case 1:

						cacheMap.put(params.buildQuery(), result);
						break;
					case 3:
						break;
					default:
						saveCache(params.buildQuery(), result);
						break;
				}
			}
		});
		task.start();
	}

	/**
	 * The message text is built from qty and title before the request starts. A missing or
	 * non-numeric qty makes Integer.valueOf throw, so nothing is sent.
	 */
	public void setGift(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		final SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("setGift");
		NetworkTask task = new NetworkTask(params, handler);

		final String text = "我送了你" + Integer.valueOf(params.get("qty"))
				+ "个\"" + params.get("title") + "\"";
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {

				// Sent on any result, without checking its content, to the username and name taken
				// from the request params.
				MsApplication.getInstance().getService()
						.sendTextMessage(params.get("username"), params.get("name"), text, null);
			}
		});
		task.start();
	}

	public void setMeet(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("setMeet");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * Plain network call; the response goes straight to the handler.
	 */
	public void setMsg(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("setMsg");
		NetworkTask task = new NetworkTask(params, handler);

		task.start();
	}

	/**
	 * Switches the offline guard for all later calls; requests already started are not affected,
	 * since the flag is read only at the start of each method.
	 */
	public void setNetConnected(Boolean netConnected) {
		this.netConnected = netConnected;
	}

	/**
	 * The listener does nothing; only the handler receives the response.
	 */
	public void setTag(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("setTag");

		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {

			}
		});
		task.start();
	}

	/**
	 * Fallback for tags that dispatch does not know. The tag becomes the method, and the handler's
	 * URL is set only after the cache check; storage then follows priority.
	 */
	public void request(final ResponseHandler handler) {
		final SignedParams params = buildParams(handler.getHeaders());
		params.setMethod(handler.getTag());
		if (answerFromCache(handler, params)) {
			return;
		}
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		params.setUrl(handler.getUrl());
		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {


				switch (handler.getPriority()) {
					case 1:
						cacheMap.put(params.buildQuery(), result);
						break;
					case 3:
						break;
					default:
						saveCache(params.buildQuery(), result);
						break;
				}
			}
		});
		task.start();
	}

	public void setUser(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		final SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("setUser");

		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {
				// A missing or unparsable type becomes -1, so only an explicit type 0 sends the
				// automatic greeting to the target user.
				int type = NumberParser.parseInt(params.get("type"), -1);
				if (type == 0) {
					MsApplication
							.getInstance()
							.getService()
							.sendTextMessage(params.get("username"), params.get("name"),
									"我关注了你，认识一下吧",
									null);
				}


			}
		});
		task.start();
	}

	/**
	 * Sets the query "my_userinfo" plus the current id, matching the own-profile query in
	 * getUserInfo. The profile saved comes from the server's reply, not from the params sent.
	 */
	public void setUserInfo(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		final SignedParams params = buildParams(handler.getHeaders());
		params.setQuery("my_userinfo" + userId);
		params.setMethod("setUserinfo");

		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {

				UserProfile user = new UserProfile(result);
				AccountStore account = new AccountStore(handler.getContext());
				account.saveUser(user);

				switch (handler.getPriority()) {
					case 1:

						cacheMap.put(params.buildQuery(), result);
						break;
					case 3:
						break;
					default:
						saveCache(params.buildQuery(), result);
						break;
				}
			}
		});
		task.start();
	}

	/**
	 * Has no connectivity check and signs with the fixed key and secret "track". It always posts
	 * to AppConfig.HOST_URL with the handler's input stream.
	 */
	public void track(final ResponseHandler handler) {
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("track");
		params.setApiKey("track");
		params.setSecret("track");
		params.setUrl(AppConfig.HOST_URL);

		NetworkTask task = new NetworkTask(params, handler,
				handler.getInputStream());
		task.start();
	}

	/**
	 * Sends the handler's input stream along with the params, and only when the connected flag is
	 * set.
	 */
	public void upload(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("upload");

		NetworkTask task = new NetworkTask(params, handler,
				handler.getInputStream());
		task.start();
	}


	/**
	 * Adds device details under short keys: v version code, is and ie for the SIM and device ids,
	 * t model, os release, p operator, net network type, b channel, and vm. Each value is added
	 * only when present, so the server sees a missing key rather than an empty one.
	 */
	public void addDeviceParams(Context context, SignedParams ap) {
		DeviceInfo device = new DeviceInfo(context);

		ap.put("v", AppUtils.getVersionCode(context) + "");

		// 设备上sim卡的唯一标识
		String imsi = device.getImsi();
		// An id of "unknown" in any letter case is treated as absent.
		if (!TextUtils.isEmpty(imsi)
				&& !(imsi.toLowerCase().equals("unknown"))) {
			ap.put("is", imsi);
		}

		String imei = device.getDeviceId();
		if (!TextUtils.isEmpty(imei) && !(imei.toLowerCase().equals("unknown"))) {
			ap.put("ie", imei);
		}

		String type = device.getModel();
		if (!TextUtils.isEmpty(type)) {
			ap.put("t", type);
		}
		String androidVersion = Build.VERSION.RELEASE;
		if (!TextUtils.isEmpty(androidVersion)) {
			ap.put("os", androidVersion);
		}

		String p = device.getSimOperator();
		if (!TextUtils.isEmpty(p)) {
			ap.put("p", p); // 运行商
		}
		// The network type comes from the app's service, which must be available when this runs.
		String net = MsApplication.getInstance().getService().getNetworkType();
		if (!TextUtils.isEmpty(net)) {
			ap.put("net", net);
		}

		// 渠道号
		String channel = MsApplication.getInstance().getMetaData("UMENG_CHANNEL");
		if (!TextUtils.isEmpty(channel)) {
			ap.put("b", channel); // 渠道号
		}

        // 设备安全
		if (DeviceInfo.hasNoLightSensor(context) || DeviceInfo.isEmulator()
				|| DeviceInfo.isIntelOrAmdCpu()) {
			// vm is set to "1" when any of the three device checks is true; otherwise the key is
			// left out.
			ap.put("vm", "1");
		}
	}

	/**
	 * Plain network call with no caching.
	 */
	public void addToMeet(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("addToMeet");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	public void buy(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("buy");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	public void buyMeet(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("buyMeet");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * Resets only the memory cache and the held credentials. The database cache, the CacheDao and
	 * the connected flag are kept, and the next request reloads id and token from AccountStore.
	 */
	public void clearCache() {
		cacheMap.clear();
		userId = "";
		token = "";
	}

	/**
	 * Deletes every row through the bound CacheDao; memory entries survive, and nothing happens
	 * when no account is bound.
	 */
	public void releaseCache() {
		if (cacheStore != null) {
			cacheStore.deleteAll();
		}
	}

	public void click(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("click");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	public void delFile(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("delFile");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * The tag "fee" routes here, and the method sent is "getfee".
	 */
	public void getFee(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("getfee");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * Signs with the fixed key and secret "account" and asks for login's profile fields plus a
	 * chat counter. A non-empty username in the reply replaces the held id and token and logs the
	 * account in, as login does.
	 */
	public void getAccount(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}

		SignedParams params = buildParams(handler.getHeaders());
		params.setServer("appv2");
		params.setApiKey("account");
		params.setSecret("account");

		params.setCallId(String.valueOf(System.currentTimeMillis()));
		params.put(
				"format",
				"{'username':'{username}','name':'{name}','userid':'{userid}','balance':'{balance}','sex':'{sex}','hascard':'{card}','isvip':'{isvip}','prostate':'{prostate}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");

		params.setMethod("getAcc");
		addDeviceParams(handler.getContext(), params);

		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {
				UserProfile user = new UserProfile(result);

				if (!TextUtils.isEmpty(user.getUsername())) {
					ApiManager.this.userId = user.getUsername();
					ApiManager.this.token = ApiManager.this.userId
							.substring(0, 5);
					AccountStore account = new AccountStore(
							handler.getContext());
					account.login(ApiManager.this.userId);
					account.saveUser(user);

				}

			}
		});
		task.start();
	}

	/**
	 * Creates the store on first use; buildBaseParams may later replace it with a fresh one while
	 * the user id is empty.
	 */
	public AccountStore getAccountStore() {
		if (accountStore == null) {
			accountStore = new AccountStore(MsApplication.getInstance());
		}
		return accountStore;
	}

	public void getBottle(final ResponseHandler handler) {
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("getBottle");
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * Has no connectivity check, so it starts a task even while the flag is false; device details
	 * are added.
	 */
	public void getConfig(ResponseHandler handler) {
		SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("config");
		addDeviceParams(handler.getContext(), params);
		NetworkTask task = new NetworkTask(params, handler);
		task.start();
	}

	/**
	 * Cache-first like getList but with no connectivity check. It uses the full article template
	 * as its format, and every result goes to the database cache.
	 */
	public void getContent(ResponseHandler handler) {
		final SignedParams params = buildParams(handler.getHeaders());

		params.setMethod("GetCon");

		params.put(
				"format",
				Article.TEMPLATE_FULL);
		if (answerFromCache(handler, params)) {
			return;
		}
		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {

				saveCache(params.buildQuery(), result);
			}
		});
		task.start();
	}

	/**
	 * The method name is the handler tag; cache lookup and storage follow priority.
	 */
	public void getGoodSet(final ResponseHandler handler) {
		final SignedParams params = buildParams(handler.getHeaders());
		params.setMethod(handler.getTag());
		if (answerFromCache(handler, params)) {
			return;
		}
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {
				switch (handler.getPriority()) {
					case 1:
						cacheMap.put(params.buildQuery(), result);
						break;
					case 3:
						break;
					default:
						saveCache(params.buildQuery(), result);
						break;
				}
			}
		});
		task.start();
	}

	/**
	 * Cache-first goods list whose format asks for id, content id, title, description, price and
	 * thumbnail. Results are stored by priority.
	 */
	public void getGoods(final ResponseHandler handler) {
		final SignedParams params = buildParams(handler.getHeaders());
		params.setMethod("getGoods");
		params.put(
				"format",
				"{'id':'{id}','goodid':'{contentid}','title':'{subject}','des':'{description}','price':'{shopprice t=0}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>' }");
		if (answerFromCache(handler, params)) {
			return;
		}
		if (!netConnected) {
			handler.sendEmptyMessage(11);
			return;
		}
		NetworkTask task = new NetworkTask(params, handler);
		task.addListener(new NetworkTask.ResultListener() {

			@Override
			public void onResult(String result) {
				switch (handler.getPriority()) {
					case 1:
						cacheMap.put(params.buildQuery(), result);
						break;
					case 3:
						break;
					default:
						saveCache(params.buildQuery(), result);
						break;
				}
			}
		});
		task.start();
	}
}
