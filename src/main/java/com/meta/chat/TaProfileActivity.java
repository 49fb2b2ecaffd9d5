/*
 * Shows another member's profile. At start it sends two requests: one for the full profile, built
 * from a field template, and one for the ban flag. A successful profile reply reruns initData and
 * fills photoList with the avatar key plus up to three album items. The photos become ViewPager
 * pages with a dot indicator, and a self-reposting Runnable advances them every three seconds
 * between onResume and onPause. Button clicks send greeting, gift, chat, follow, report and block
 * actions, mostly as ResponseHandler requests whose replies return to onResponse keyed by action
 * tag, while per-user relation state is saved through RelateDao.
 */
package com.meta.chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.storage.QuotaLimiter;

import app.model.JsonItem;
import app.model.Product;
import app.model.UserProfile;
import app.model.UserRelation;

import app.storage.AccountStore;
import app.storage.ImageLoader;

import app.base.GoodsGiftDialog;
import app.base.MasterActivity;

import app.adapter.PhotoAdapter;

import app.chatstore.RelateDao;

import app.config.AppConfig;

import app.dialog.ListDialog;
import app.dialog.MessageDialog;
import app.dialog.PopupMenu;
import app.dialog.PraiseDialog;

import app.net.ApiManager;
import app.net.ResponseHandler;

import app.util.DialogHelper;
import app.util.Logger;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.CircleProgress;
import com.meta.chat.view.DotView;
import com.meta.chat.view.ModifyGridView;
import com.meta.chat.view.ProfileView;
import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for its buttons, as the Callback2 for the requests it dispatches
 * with itself as callback, and as the grid item-click handler.
 */
public class TaProfileActivity extends MasterActivity implements
		View.OnClickListener, ResponseHandler.Callback2, AdapterView.OnItemClickListener {

	/**
	 * Taken from the intent's "user" extra in initViews, then replaced by the server's username
	 * after each successful profile load.
	 */
	private String userName = "";
	private String nickName = "";
	/** 保存图片相关信息 **/
	public List<String> photoList = new ArrayList<String>();

	/**
	 * Looked up in initData, which runs again after every successful profile load.
	 */
	private TextView btnPraise, btnGift, btnChat, btnAttention;
	private TextView btnNext;

	public ProfileView profileView;
	public UserProfile userInfo;

	private ModifyGridView photoGrid;
	private TextView reportView;
	public PhotoAdapter gridAdapter;

	public RelateDao relateDao;

	/**
	 * Local record of greeting, follow, shield and photo-request state for this user; initData
	 * creates and inserts one when none is stored.
	 */
	public UserRelation relation = null;
	/**
	 * The second entry is both the menu label and the block state: "屏蔽" means the next choice
	 * blocks, "取消屏蔽" means it unblocks; toggleBlock reads and flips it.
	 */
	public String[] reportOptions = { "举报", "屏蔽" };
	/**
	 * Index picked in PraiseDialog; after a successful setTag reply it selects the impression text
	 * from a string array.
	 */
	public int selectedTag = 0; // 打招呼

	public PopupMenu popupMenu;

	/** 导航dot */
	private DotView dotIndicator;
	/** 页面列表 */
	public List<View> pageViews;
	/** 照片自动轮播 */
	private ViewPager guidePager;

	public PhotoPagerAdapter pageAdapter;
	public boolean autoScrolling = false;
	/**
	 * Index the next auto-scroll tick will show; onPageSelected resyncs it when the user swipes.
	 */
	public int currentPage = 0;
	public int pageCount;
	public int pendingIndex;
	public Handler handler = new Handler();

	private int maxRetryCount = 100;
	private int retryCount = 0;
	/**
	 * Set only by the ban-status callback when the server reports a ban.
	 */
	public boolean hasBanned = false;


	/**
	 * Reposts itself every 3000 ms. Once active, each tick shows currentPage and then advances it
	 * with wraparound: with pageCount 3 it shows 0, 1, 2, then resets to 0.
	 */
	private Runnable autoScrollTask = new Runnable() {

		@Override
		public void run() {

			// guidePager stays null until buildPhotoPages runs, so ticks before the profile
			// arrives only reschedule.
			if (autoScrolling && guidePager != null) {
				guidePager.setCurrentItem(currentPage);
				if (currentPage >= pageCount - 1) {
					currentPage = 0;
				} else {
					currentPage++;
				}
			}
			// Never reset to false, so only the very first tick (from the first onResume) skips
			// moving the pager.
			autoScrolling = true;
			// The pending post is what keeps the loop alive; onPause removes it, and the next
			// onResume starts a fresh one.
			handler.postDelayed(autoScrollTask, 3000);
		}
	};



	@Override
	public boolean interceptBack() {
		return false;
	}

	@Override
	public void initViews() {
		setContentView(R.layout.activity_profile_ta);

		Intent intent = getIntent();
		userName = intent.getStringExtra("user");
		nickName = intent.getStringExtra("name");
		String noChat = intent.getStringExtra("nochat");

		// A "nochat" extra equal to "1" hides the bottom bar that holds the action buttons.
		if (noChat != null && noChat.equals("1")) {
			findViewById(R.id.bootbar).setVisibility(View.GONE);
		}
	}

	@Override
	public void initListeners() {
		// userName must already hold the intent value here; the "admin" account closes the screen
		// without loading anything.
		if (userName.equals("admin")) {
			finish();
			return;
		}
		// The loading indicator is dismissed at the end of onResponse.
		showLoading();
		loadInitialUserInfo();
		loadBanStatus();
	}

	private void loadInitialUserInfo() {
		// The first load uses priority 2, while reloads after refresh, a gift or a tag use 5.
		loadUserInfo(2);
	}

    /**
     * 硬编码的JSON字段格式
     * 用于获取Ta的完整用户信息
     */
    private static final String USER_INFO_FORMAT =
        "{" +
        "'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}'," +
        "'appid':'{appid}','mob':'{mob}'," +
        "'birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}'," +
        "'region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}'," +
        "'trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}'," +
        "'blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}'," +
        "'hobby':'{hobby}','profile':'{profile}'," +
        "'logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}'," +
        "'hascard':'{card}','isvip':'{isvip}'," +
        // 嵌套对象：筛选条件
        "'cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}'," +
        "'region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}'," +
        "'edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\"," +
        // 嵌套对象：标签
        "'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}'," +
        "'tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}'," +
        "'tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}'," +
        "'tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}'," +
        "'tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}'," +
        "'tag20':'{tag20}','tag21':'{tag21}'}</tags>\"," +
        // 嵌套数组：礼物
        "'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}'," +
        "'pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\"," +
        // 嵌套数组：相册
        "'alum':\"<alum>{'item':'{item}'},</alum>\"," +
        // 嵌套对象：关系
        "'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"" +
        "}," +
        "'balance':'{balance}'," +
        "'counter':'{<counter>\"chat\":\"{count4}\"</counter>}'" +
        "}";

	private void loadUserInfo(int priority) {
		// Cleared at once so stale entries are gone while the request is in flight; onResponse
		// refills it.
		photoList.clear();

		// Passing this activity as callback routes the reply to onResponse under the "getUserInfo"
		// tag.
		ResponseHandler requestHandler = new ResponseHandler(
				TaProfileActivity.this, this, "getUserInfo");
		requestHandler.putHeader("username", userName);
		requestHandler.putHeader("format", USER_INFO_FORMAT);
		requestHandler.setPriority(priority);
		ApiManager.getInstance().dispatch(requestHandler);
	}

	/**
	 * Also called from onResponse after each successful profile load, so the DAO, relation,
	 * listeners and title are re-created each time.
	 */
	@Override
	public void initData() {
		relateDao = new RelateDao(getApplicationContext(), ApiManager.getInstance().getCurrentUserId());
		// A null result means no stored row; the else branch below creates and inserts one.
		relation = relateDao.queryByUsername(userName);
		btnPraise = (TextView) this.findViewById(R.id.btn_praise);
		btnGift = (TextView) this.findViewById(R.id.btn_gift);
		btnChat = (TextView) this.findViewById(R.id.btn_chat);
		btnAttention = (TextView) this.findViewById(R.id.btn_att);
		btnNext = (TextView) this.findViewById(R.id.btn_next);

		if (this.relation != null) {
			// The stored shield value holds the label of the next menu action, so it is copied
			// into the menu as is, or "取消屏蔽" otherwise.
			if (relation.getShield().equals("屏蔽"))
				reportOptions[1] = "屏蔽";
			else
				reportOptions[1] = "取消屏蔽";
			// Praise 0 means not yet greeted: white button; otherwise greyed.
			if (this.relation.getPraise() == 0) {
				btnPraise.setTextColor(Color.parseColor("#ffffff"));
			} else {
				btnPraise.setTextColor(Color.parseColor("#cccccc"));
			}
			if (this.relation.getAttention() == 0) {
				btnAttention.setText(R.string.icon_att_text);
			} else {
				btnAttention.setText("取消关注");
			}
		} else {
			// Inserting now guarantees a row exists for later updateRelate and toggleBlock calls.
			this.relation = new UserRelation(userName, ApiManager.getInstance()
					.getCurrentUserId());
			relateDao.insertRelate(relation);
		}

		reportView = (TextView) this.findViewById(R.id.blacklistReport);
		reportView.setOnClickListener(this);

		profileView = (ProfileView) findViewById(R.id.profileView);
		profileView.applyState(false, true, true);
		profileView.setOnClickListenerVip(this);
		// Replaced with an empty list; onResponse fills it right after calling this method.
		photoList = new ArrayList<String>();

		btnPraise.setOnClickListener(this);
		btnGift.setOnClickListener(this);
		btnChat.setOnClickListener(this);
		btnAttention.setOnClickListener(this);
		btnNext.setOnClickListener(this);

		this.setTitleText(nickName);
		// Reload clears this user's cached images before re-requesting, so photos are fetched
		// again rather than served from cache.
		this.setRightButtonRes(R.string.icon_reload,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						MsApplication.getInstance().clearUserCache("images", getUserName(TaProfileActivity.this));
						showLoading();
						requestUserInfo(TaProfileActivity.this, 5);
					}
				});
	}

	/**
	 * Returns true only when QuotaLimiter.consumeChatQuota succeeds; otherwise it shows a confirm
	 * dialog that opens the card purchase activity and returns false.
	 */
	private Boolean checkChatPermission() {
		if (!QuotaLimiter.consumeChatQuota(this)) {
			DialogHelper.showConfirm(this,
					"您今日的发信体验次数已经用完，请购买看信卡与TA畅聊。",
					new Handler.Callback() {
						@Override
						public boolean handleMessage(Message m) {
							startActivity(new Intent(TaProfileActivity.this,
									MsApplication.getInstance().getCardActivityClass()));
							return false;
						}
					});
			return false;
		} else
			return true;
	}

	@Override
	public Boolean isReportEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Branches on the clicked view id; any exception is logged and swallowed, so a failure leaves
	 * the screen open.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;

		try {
			if (v.getId() == R.id.blacklistReport) {
				// Option 0 opens ReportActivity for this user; option 1 blocks or unblocks through
				// toggleBlock.
				new ListDialog(this)
						.setItems(reportOptions,
								new ListDialog.OnItemChosenListener() {

									@Override
									public void onItemChosen(int itemIndex,
											Object extraParam) {

										Intent intent = new Intent();
										switch (itemIndex) {
										case 0:
											intent.setClass(
													TaProfileActivity.this,
													ReportActivity.class);
											intent.putExtra("user",
													getUserName(TaProfileActivity.this));
											startActivity(intent);
											break;
										case 1:
											toggleBlock();
											break;
										default:
											break;
										}
									}
								})
						.setTitleText("举报屏蔽")
						.show();
			} else if (v.getId() == R.id.btn_praise) {
				// 打招呼
				if (!MsApplication.getInstance().canShow(this))
					return;
				// For app id "1" the greeting is sent directly as a chat message, and only once,
				// guarded by the praise flag.
				if (AppConfig.appId.equals("1")) {
					if (this.relation.getPraise() == 0) {
						String pronoun;
						// The pronoun follows the signed-in user's own sex, not the profile
						// owner's.
						if (new AccountStore(this).getUser().getSex() == 384) {
							// 女
							pronoun = "她";
						} else {
							// 男
							pronoun = "他";
						}
						String text = "觉得" + pronoun + "很赞，给" + pronoun + "打了招呼";

						MsApplication.getInstance().getService().sendMessage(userName, nickName,
								text, null);
						showToast("打招呼成功");
						relation.setPraise(1);
						relateDao.updateRelate(userName, relation);
					} else {
						showToast("您已经打过招呼了");
					}
				} else {
					// Short-circuit order means quota is consumed only when the user has not been
					// greeted yet; the chosen tag is sent as setTag and handled in onResponse.
					if (this.relation.getPraise() == 0 && checkChatPermission()) {
						new PraiseDialog(this) {

							@Override
							public void onPraiseSelected(int tag) {
								selectedTag = tag;
								ResponseHandler requestHandler = new ResponseHandler(
										TaProfileActivity.this,
										TaProfileActivity.this, "setTag");
								requestHandler.putHeader("username",
										getUserName(TaProfileActivity.this));
								requestHandler.putHeader("name", getNickName(TaProfileActivity.this));
								requestHandler.putHeader("tag", tag);
								ApiManager.getInstance().dispatch(
										requestHandler);
							}

						}.show();
					}
				}
			} else if (v.getId() == R.id.btn_gift) {
				// 送礼物
				new GoodsGiftDialog(this, userName, nickName) {

					@Override
					public void onGiftResult(int resultCode, Product item) {
						// Result 1 reloads the profile so the new gift shows; result 3 opens
						// payment; other codes do nothing.
						if (resultCode == 1) {
							requestUserInfo(TaProfileActivity.this, 5);
						} else if (resultCode == 3) {
							startActivity(new Intent(context,
									MsApplication.getInstance().getPayActivityClass()));
						}
					}

				}.show();
			} else if (v.getId() == R.id.btn_chat) {
				// 发信
				if (!MsApplication.getInstance().canShow(this))
					return;
				intent = new Intent();
				intent.setClass(this, ChatActivity.class);
				// App id "1" replaces the default ChatActivity with a class loaded by name.
				if(AppConfig.appId.equals("1"))
					intent.setClass(this, MsApplication.getInstance().loadClass("ChatTczaActivity"));
				intent.putExtra("name", nickName);
				intent.putExtra("user", userName);
				startActivity(intent);
			} else if (v.getId() == R.id.btn_next) {
				// 看下一个
				showLoading();
			} else if (v.getId() == R.id.btn_att) {
				// 关注
				if (!MsApplication.getInstance().canShow(this))
					return;
				// Follow costs chat quota and sends type 0, while unfollow sends type 2. The label
				// and local flag change before the server replies.
				if (this.relation.getAttention() == 0) {
					// 关注
					if (!checkChatPermission())
						return;

					btnAttention.setText("取消关注");

					ResponseHandler requestHandler = new ResponseHandler(
							TaProfileActivity.this, this, "setUser");
					requestHandler.putHeader("username", userName);
					requestHandler.putHeader("name", nickName);
					requestHandler.putHeader("type", 0);

					ApiManager.getInstance().dispatch(requestHandler);
					relation.setAttention(1);
				} else {
					// 取消关注
					btnAttention.setText(R.string.icon_att_text);
					ResponseHandler requestHandler = new ResponseHandler(
							TaProfileActivity.this, this, "setUser");
					requestHandler.putHeader("username", userName);
					requestHandler.putHeader("name", nickName);
					requestHandler.putHeader("type", 2);

					ApiManager.getInstance().dispatch(requestHandler);
					relation.setAttention(0);
				}
				// Saved for both branches, regardless of the server result.
				relateDao.updateRelate(userName, relation);
			}
		} catch (Exception e) {
			Logger.error("TaProfileActivity", "onClick() :" + e.toString());
		}
	}


	/**
	 * Makes one page per photoList entry: a RelativeLayout holding a centered 120x120 progress
	 * ring under an ImageView. Each photo loads asynchronously and, once loaded, is fitted to
	 * screen width while the ring is hidden.
	 */
	public void buildPhotoPages() {
		// 构造轮播页面
		pageViews = new ArrayList<View>();
		// 循环所有的照片
		for (int photoIndex = 0; photoIndex < photoList.size(); photoIndex++) {

			final ImageView photo = new ImageView(this);
			RelativeLayout rlayout = new RelativeLayout(this);
			rlayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			final CircleProgress progress = new CircleProgress(this);

			// Adding the ring first puts the photo above it once the photo is drawn.
			rlayout.addView(progress);
			rlayout.addView(photo);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					120, 120);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);

			progress.setLayoutParams(lp);
			progress.setFill(false);

			// 环的粗新
			progress.setPaintWidth(20);

			// 环之间的间隙
			progress.setSidePaintInterval(10);

			// 进度条效果
			progress.setPaintColor(Color.parseColor("#A40000"));

			// 载入用户照片
			String imageUrl = UserProfile.buildUserUrlNoSize(userName,
					photoList.get(photoIndex));
			ImageLoader imgLoader = ImageLoader.getInstance(this);
			imgLoader.load(imageUrl, 500, 500, 0,
					new ImageLoader.ImageLoadCallback() {
						@Override
						public void onLoaded(Bitmap loadedBitmap, String url) {
							fitPhotoToWidth(photo, loadedBitmap);
							progress.setVisibility(View.GONE);
						}

						@Override
						public void onProgress(int percent) {
							progress.setMainProgress(percent);
						}
					});
			pageViews.add(rlayout);
		}
		// 构造PagerAdapter
		guidePager = (ViewPager) this.findViewById(R.id.guidePages);
		// onResponse puts at most four entries in photoList, so a limit of 4 keeps every page
		// instantiated.
		guidePager.setOffscreenPageLimit(4);
		pageAdapter = new PhotoPagerAdapter(pageViews);
		guidePager.setAdapter(pageAdapter);

		guidePager.setOnPageChangeListener(new PhotoPageChangeListener());
		// Recomputed here and again in onResponse so the auto-scroll wraparound matches the new
		// page set.
		pageCount = pageAdapter.getCount();
		dotIndicator = (DotView) this.findViewById(R.id.dot);
		dotIndicator.setCount(pageCount);
	}

	/**
	 * Keeps currentPage and the dots in step with manual swipes, so auto-scroll continues from the
	 * page the user chose.
	 */
	public class PhotoPageChangeListener implements
			ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (position > pageCount - 1) {
				currentPage = 0;
				guidePager.setCurrentItem(currentPage, false);
			} else if (position < 0) {
				currentPage = pageCount - 1;
				guidePager.setCurrentItem(currentPage, false);
			} else {
				currentPage = position;
			}
			dotIndicator.setPos(currentPage);
		}
	}

	/**
	 * Scales the image to the screen width while keeping its aspect ratio: a 500x750 bitmap on a
	 * 1080-pixel screen gives a ratio of 2.16 and a height of 1620, truncated to int.
	 */
	private void fitPhotoToWidth(ImageView imageView, Bitmap bitmap) {
		float scaleRatio = getResources().getDisplayMetrics().widthPixels
				/ (float) bitmap.getWidth();
		int newImageHeight = (int) (bitmap.getHeight() * scaleRatio);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams imageViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, newImageHeight);

		imageViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		imageView.setLayoutParams(imageViewLayoutParams);
	}

	/**
	 * 查询用户是否被停用
	 */
	public void loadBanStatus() {
		// Uses its own callback rather than onResponse, so this reply skips the status-2 and
		// dismiss-loading handling; results other than 1 are ignored.
		ResponseHandler requestHandler = new ResponseHandler(this,
				new ResponseHandler.Callback2() {

					@Override
					public void onResponse(int resultCode, Object resultData, String tag) {
						if (tag.equals("GetUserPack")) {
							if (resultCode == 1) {
								JsonItem json = new JsonItem(
										resultData.toString());
								boolean ban = json.getBoolean("ban");
								if (ban) {
									hasBanned = true;
									findViewById(R.id.tv_tips).setVisibility(
											View.VISIBLE);
								} else {
									findViewById(R.id.tv_tips).setVisibility(
											View.GONE);
								}
							}
						}
					}
				}, "GetUserPack");
		requestHandler.putHeader("username", userName);
		ApiManager.getInstance().dispatch(requestHandler);
	}

	/**
	 * Joins photoList into a comma-separated string of item objects, skipping "obtain_photo": for
	 * instance ["Uabc","p1"] becomes {'item':'Uabc'},{'item':'p1'}.
	 */
	public void openPhotoViewer(int currentIndex) {
		Intent intent = new Intent(TaProfileActivity.this, ViewPagerActivity.class);
		String album = "";
		for (String imageLabel : photoList) {
			if (album.length() > 0) {
				album += ",";
			}
			if(!imageLabel.equals("obtain_photo")) {
				album += "{'item':'" + imageLabel + "'}";
			}
		}

		intent.putExtra("alum", album);
		// userInfo is set only by a successful getUserInfo reply, so this must run after one.
		intent.putExtra("user", "U" + userInfo.getUsername());
		intent.putExtra("index", currentIndex);
		startActivity(intent);
	}

	@Override
	public void onResponse(int resultStatus, Object data, String actionFlag) {
		// Status 2 from any request routed here closes the screen with a ban notice, before the
		// tag is checked.
		if (resultStatus == 2) {
			// 服务器返回该用户已被停用
			showToast("该用户因违反平台规则，已被停用");
			finish();
			return;
		}
		if (actionFlag.equals("setUser")) {
			if (resultStatus == 1) {
				if (Integer.valueOf(data.toString()) == 1) {
					showToast("设置成功!");
				}
			}
		} else if (actionFlag.equals("getUserInfo")) {
			if (resultStatus == 1) {
				Logger.info("GETUSERINFO", data.toString());
				userInfo = new UserProfile(data.toString());
				new AccountStore(this);

				// Later requests and photo URLs use the server's username and name from here on.
				userName = userInfo.getUsername();
				nickName = userInfo.getName();
				// Must come before filling photoList, because initData replaces photoList with a
				// new empty list.
				initData();

				photoList.clear();
				// The first page is the avatar, keyed as "U" plus the username.
				photoList.add("U" + userName);

				List<JsonItem> album = userInfo.getAlum();
				// Adds at most three album items: an album of 5 yields 4 entries in total, while
				// an empty album leaves only the avatar.
				for (int i = 0, complete = 3; i < Math.min(complete,
						album.size()); i++)
					photoList.add(album.get(i).getString("item"));

				buildPhotoPages();

				pageAdapter.notifyDataSetChanged();

				// 刷新小点点
				pageCount = pageAdapter.getCount();
				dotIndicator.setCount(pageCount);
				profileView.setUser(userInfo);
			}
		}else if(actionFlag.equals("setTag"))
		{
			if(resultStatus == 1){
				if(Integer.valueOf(data.toString())==1){
					String text = "";
					AccountStore accountStore = new AccountStore(this);
					// The signed-in user's sex picks which impression array selectedTag indexes.
					if(accountStore.getUser().getSex() == 384)
					{
						text = "【印象】“"+MsApplication.getInstance().getResources().getStringArray(R.array.arr_women)[selectedTag]+"”，期待回复。";
					}
					else
					{
						text = "【印象】“"+MsApplication.getInstance().getResources().getStringArray(R.array.arr_man)[selectedTag]+"”，期待回复。";
					}
					MsApplication.getInstance().getService().sendMessage(userName, nickName, text, null);
					showToast("已发送："+text);
					relation.setPraise(1);
					btnPraise.setTextColor(Color.parseColor("#cccccc"));
					// The greeting counts as a sent message in the local relation record.
					relation.setSendMsgCount(relation.getSendMsgCount() + 1);
					relateDao.updateRelate(userName, relation);

					// Refreshes the profile at priority 5; loadUserInfo clears photoList
					// immediately.
					loadUserInfo(5);
				}
			}
		}
		// Reached for every tag except the status-2 early return.
		dismissLoading();
	}

	/**
	 * Wraps a fixed list of page views; the same view instances are added and removed as the pager
	 * needs them.
	 */
	public class PhotoPagerAdapter extends PagerAdapter {
		public List<View> views;

		public PhotoPagerAdapter(List<View> pages) {
			views = pages;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		@Override
		public int getCount() {
			if (photoList != null)
				return views.size();
			else
				return 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position));
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public String getNamePattern() {
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Running the task directly makes the first tick happen now and schedules the rest.
		autoScrollTask.run();
	}

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(autoScrollTask);
	}


	/**
	 * Re-reads the stored relation and relies on the row initData inserted. Blocking sends type 1
	 * and unblocking type 3; the stored shield and the menu label then switch to the opposite
	 * action.
	 */
	private void toggleBlock() {
		UserRelation stored = relateDao.queryByUsername(userName);

		if (reportOptions[1].equals("屏蔽")) {
			ResponseHandler requestHandler = new ResponseHandler(
					TaProfileActivity.this, this, "setUser");
			requestHandler.putHeader("username", userName);
			requestHandler.putHeader("type", 1);
			ApiManager.getInstance().dispatch(requestHandler);
			stored.setShield("取消屏蔽");
			reportOptions[1] = "取消屏蔽";
		} else {
			ResponseHandler requestHandler = new ResponseHandler(
					TaProfileActivity.this, this, "setUser");
			requestHandler.putHeader("username", userName);
			requestHandler.putHeader("type", 3);
			ApiManager.getInstance().dispatch(requestHandler);
			stored.setShield("屏蔽");
			reportOptions[1] = "屏蔽";
		}
		this.relateDao.updateRelate(this.userName, stored);
	}

	/**
	 * These static wrappers let code outside the instance, such as the anonymous dialogs, reach
	 * private members.
	 */
	public static void requestUserInfo(final TaProfileActivity activity,
			final int priority) {
		activity.loadUserInfo(priority);
	}

	public static void toggleBlockFrom(TaProfileActivity activity) {
		activity.toggleBlock();
	}

	public static String getUserName(TaProfileActivity activity) {
		return activity.userName;
	}

	public static void fitPhotoFrom(TaProfileActivity activity,
			ImageView imageView, Bitmap bitmap) {
		activity.fitPhotoToWidth(imageView, bitmap);
	}

	public static String getNickName(TaProfileActivity activity) {
		return activity.nickName;
	}

	public static ViewPager getGuidePager(TaProfileActivity activity) {
		return activity.guidePager;
	}

	public static DotView getDotIndicator(TaProfileActivity activity) {
		return activity.dotIndicator;
	}

	public static Runnable getAutoScrollTask(TaProfileActivity activity) {
		return activity.autoScrollTask;
	}

	/**
	 * The grid position indexes photoList; the "obtain_photo" entry requests photos from the
	 * owner, and any other entry opens the viewer.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		if (photoList.get(position).equals("obtain_photo")) {
			//在相册位置显示"问Ta要照片",如果是取出该照片的URL为 obtain_photo.限定可以向VIP会员索要照片,非VIP点看看是如何开通
			if (relation.getObtainPhoto() == 0) {
				AccountStore accountStore = new AccountStore(this);
				// App id "1" requires VIP; other apps require isProstate8. After sending, the
				// placeholder entry is removed so it cannot be tapped again.
				if (AppConfig.appId.equals("1")) {
					if (accountStore.getUser().isVip()) {
						String sendText = "嗨,想跟你认识下;求照片 求照片啦！";
						getService().sendMessage(userInfo.getUsername(),
								userInfo.getName(), sendText, null);
						showToast("已发送:" + sendText);
						relation.setObtainPhoto(1);
						relateDao.updateRelate(userName, relation);
						photoList.remove(position);
						gridAdapter.notifyDataSetChanged();
					} else {
						// Non-VIP users get a dialog whose confirm button opens the package
						// activity.
						MessageDialog dialog = new MessageDialog(this).setTitleText("提示");
						dialog.setMessage("需升级为vip会员可用,去看看");
						dialog.setPositiveButtonLabel("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(
												TaProfileActivity.this, MsApplication
														.getInstance()
														.getPackageActivityClass()));
									}
								});
						dialog.setNegativeButtonText("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
						dialog.show();
					}
				} else {
					if (accountStore.getUser().isProstate8()) {
						String sendText = "嗨,想跟你认识下;求照片 求照片啦！";
						getService().sendMessage(userInfo.getUsername(),
								userInfo.getName(), sendText, null);
						showToast("已发送:" + sendText);
						relation.setObtainPhoto(1);
						relateDao.updateRelate(userName, relation);
						photoList.remove(position);
						gridAdapter.notifyDataSetChanged();
					} else {
						showToast("上传头像后才能向Ta求照片哦！");

					}

				}

			}
		} else {
			openPhotoViewer(position);
		}
	}

}
