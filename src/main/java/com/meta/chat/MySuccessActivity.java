/*
 * Shows one of three panels of the signed-in user's profile (photos, received gifts, or tag
 * impressions), chosen by the "profileType" intent extra. initData picks the panel and wires the
 * photo view, the flow view and the gift grid. initListeners then dispatches a "getUserInfo"
 * request. onResponse turns the reply into a UserProfile, hands it to the photo view and to
 * renderProfile, which fills the flow view with tag counts and the grid with gifts. onResponse and
 * renderProfile use views found in initData, so initData has to run before the reply arrives.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.GiftAdapter;
import app.adapter.ItemAdapter;
import app.base.MasterActivity;
import app.model.JsonRecord;
import app.model.Product;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.util.Logger;
import app.util.NumberParser;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.FlowView;
import com.meta.chat.view.ProfileViewPhoto;
import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class MySuccessActivity extends MasterActivity implements View.OnClickListener, ResponseHandler.Callback2 {
	
	private GridView giftGrid;
	public ProfileViewPhoto photoView;
	public UserProfile user;
	/**
	 * Sent back to the calling screen under the "name" extra whenever this activity sets result
	 * code 1.
	 */
	public String nickName = "";
	/**
	 * Raw JSON of the last loaded profile, replaced by each successful "getUserInfo" reply and by
	 * a request-1000 activity result.
	 */
	public String userJson = "";
	public ItemAdapter itemAdapter;

	public FlowView wordFlow;
	public GiftAdapter giftAdapter;
	/**
	 * Shared with giftAdapter, so renderProfile clears and refills this same list instead of
	 * assigning a new one; a new list would leave the adapter showing the old one.
	 */
	public List<Product> gifts = new LinkedList<Product>();
	public AccountStore userStore; 

	@Override
	public void initViews() {
		setContentView(R.layout.activity_my_success);
	}
	
	@Override
	public void initListeners() {
		requestUserInfo();
	}
	
	/**
	 * The format header is a template of brace placeholders, with tagged sections (cond, tags,
	 * gifts, alum, Relate) for nested data; the reply comes back through onResponse under
	 * "getUserInfo", where UserProfile parses it. The template is duplicated in requestUserInfoAt,
	 * so both copies must change together.
	 */
	private void requestUserInfo() {
		showLoading();
		ResponseHandler request = new ResponseHandler(this, this, "getUserInfo");
		request.putHeader("username", ApiManager.getInstance().getCurrentUserId());
		request.putHeader("format", "{"
				+ "'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}'"
				+ ",'birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}'"
				+ ",'native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}'"
				+ ",'car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}'"
				+ ",'totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}'"
				+ ",'cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}'"
				+ ",'mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\""
				+ ",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}'"
				+ ",'tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}'"
				+ ",'tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}'"
				+ ",'tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}'"
				+ ",'tag20':'{tag20}','tag21':'{tag21}'}</tags>\","
				+ "'gifts':\"<gifts>{'qty':'{qty}'"
					+ ",<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\""	
				+ ",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\""
				+ "}"
				+ ",'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'"
				+ "}"	);
		ApiManager.getInstance().dispatch(request);
	}
	
	/**
	 * Same request as requestUserInfo, but it also sets a dispatch priority before sending.
	 */
	public void requestUserInfoAt(int priority) {
		showLoading();
		ResponseHandler request = new ResponseHandler(this, this, "getUserInfo");
		request.putHeader("username", ApiManager.getInstance().getCurrentUserId());
		request.putHeader("format", "{"
				+ "'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}'"
				+ ",'birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}'"
				+ ",'native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}'"
				+ ",'car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}'"
				+ ",'totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}'"
				+ ",'cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}'"
				+ ",'mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\""
				+ ",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}'"
				+ ",'tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}'"
				+ ",'tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}'"
				+ ",'tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}'"
				+ ",'tag20':'{tag20}','tag21':'{tag21}'}</tags>\","
				+ "'gifts':\"<gifts>{'qty':'{qty}'"
				+ ",<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\""	
				+ ",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\""
				+ "}"
				+ ",'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'"
				+ "}"	);
		request.setPriority(priority);
		ApiManager.getInstance().dispatch(request);
	}

	/**
	 * Tag views built in renderProfile also send their clicks here; every id, including
	 * iv_edit_name, currently falls through without any action.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_edit_name:
			break;

		default:
			break;
		}
	}

	@Override
	public void initData() {
		userStore = new AccountStore(this);
		// The extra must be present, because a null type throws on equals. An unrecognised value
		// leaves all three panels as the layout defines them and keeps the title unchanged.
		String type = getIntent().getStringExtra("profileType");
		if (type.equals("photo")) {
			setTitleText("我的相册");
			findViewById(R.id.lay_photo).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_wordsflow).setVisibility(View.GONE);
			findViewById(R.id.lay_gift).setVisibility(View.GONE);
		} else if (type.equals("gift")) {
			setTitleText("收到对礼物");
			findViewById(R.id.lay_gift).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_photo).setVisibility(View.GONE);
			findViewById(R.id.lay_wordsflow).setVisibility(View.GONE);
		} else if (type.equals("praise")) {
			setTitleText("收到的印象");
			findViewById(R.id.lay_wordsflow).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_photo).setVisibility(View.GONE);
			findViewById(R.id.lay_gift).setVisibility(View.GONE);
			
		}
		photoView = (ProfileViewPhoto) findViewById(R.id.profileViewPhoto);
		// Marks the result as changed (code 1 plus the "name" extra) whenever a photo changes.
		// Picker launches are routed through this activity so their results reach
		// onActivityResult, which forwards them back to photoView.
		photoView.setPhotoChangedListener(new ProfileViewPhoto.PhotoChangedListener() {

			@Override
			public void onPhotoChanged(String path) {
				Intent i = new Intent();
				i.putExtra("name", nickName);
				setResult(1, i);
			}

			@Override
			public void startActivityForResult(Intent intent, int requestCode) {
				MySuccessActivity.this.startActivityForResult(intent, requestCode);
			}});
		wordFlow = (FlowView) findViewById(R.id.tv_wordflow);
		// The flow view posts its measured height as msg.obj text; it is parsed with 0 as the
		// fallback and applied to the panel. For example, "420" makes lay_wordsflow 420 px tall.
		wordFlow.setCallback(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				int h = NumberParser.toInt(msg.obj.toString(), 0);
				LinearLayout layParent = (LinearLayout)findViewById(R.id.lay_wordsflow);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layParent.getLayoutParams();
				lp.height = h;
		        layParent.setLayoutParams(lp);
				return false;
			}
		});

		giftGrid = (GridView) findViewById(R.id.gv_gift);
		giftAdapter = new GiftAdapter(this, gifts);
		giftGrid.setAdapter(giftAdapter);
	}

	@Override
	public void onResponse(int statusCode, Object result, String commandType) {
		// Loading is dismissed first for every command and status, so a failed or unmatched reply
		// never leaves the spinner up.
		dismissLoading();
		try {
			if (commandType.equals("setUserinfo")) {
				if (statusCode == 1) {
					userStore.putString2("name", nickName);
					Toast.makeText(MySuccessActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
					Intent i = new Intent();
					i.putExtra("name", nickName);
					setResult(1, i);
				} else {
					Toast.makeText(MySuccessActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
				}

			} else if (commandType.equals("getUserInfo")) {
				// Any other status is ignored silently and the panels keep their previous content;
				// exceptions below are only logged.
				if (statusCode == 1) {
					userJson = result.toString();
					user = new UserProfile(result.toString());
					photoView.setUserPhoto(user);
					this.renderProfile(user);
				}
			}

		} catch (Exception ex) {
			Logger.error("MyProfileActivity", "processData() :" + ex.toString());
		}
	}

	/**
	 * Builds one flow-view chip per tag with a positive count, then shows either the gift grid or
	 * the "no gift" text. This local store shadows the userStore field.
	 */
	public void renderProfile(UserProfile user) {
		AccountStore userStore = new AccountStore(this);
		
		this.user = user;
		// 文字流
		int count = 0;
		JsonRecord tags = this.user.getTags();
		try {
			boolean isMe = userStore.getUsername().equals(this.user.getUsername());
			int resId = R.array.arr_man;
			// Only the stored user's sex code and whether the profile is the viewer's own choose
			// between the two label arrays; all other combinations keep arr_man.
			if (((userStore.getUser().getSex() == 385) && isMe) || ((userStore.getUser().getSex() == 384) && !isMe))
				resId = R.array.arr_women;
			
			String[] arr = MsApplication.getInstance().getResources().getStringArray(resId);
			
			// Keys run from tag0 up to one less than the number of tag values. Each tag's index
			// also indexes arr, so arr needs at least that many labels; a shorter array throws,
			// and the catch keeps the chips added so far.
			for (int i = 0; i < tags.getValues().size(); i++) {
				String key = "tag" + i;

				if (tags.getInt(key) > 0) {
					TextView tv = new TextView(this);
					tv.setBackgroundResource(R.drawable.bg_radius_white);
					tv.setPadding(10, 5, 10, 5);
					// For example, tag3 with value 2 shows as arr[3] followed by " x2".
					tv.setText(arr[i] + " x" + tags.getString(key));
					tv.setTextColor(Color.parseColor("#666666"));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					tv.setOnClickListener(this);
					this.wordFlow.addView(tv);
					count++;
				}
			}
		} catch (Exception ex) {
			Logger.error("ProfileView", ex.toString());
		}
		// count reflects the chips actually added, even if the loop stopped on an exception.
		if (count != 0) {
			findViewById(R.id.tv_noaward).setVisibility(View.GONE);
			LinearLayout layParent = (LinearLayout)findViewById(R.id.lay_wordsflow);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layParent.getLayoutParams();
			// A panel shorter than 160 px is raised to 300 px so the new chips have room until the
			// flow view reports its real height.
			if (lp.height < 160) {
				lp.height = 300; // 缺省高度
		        layParent.setLayoutParams(lp);
			}
		} else
			findViewById(R.id.tv_noaward).setVisibility(View.VISIBLE);

		// 收到对礼物
		gifts.clear();
		// notifyDataSetChanged is needed only when the grid becomes visible; an empty list hides
		// the grid and shows tv_nogift instead.
		gifts.addAll(this.user.getGifts());
		if (gifts.size() > 0) {
			giftGrid.setVisibility(View.VISIBLE);
			giftAdapter.notifyDataSetChanged();
			findViewById(R.id.tv_nogift).setVisibility(View.GONE);
		} else 	{
			findViewById(R.id.gv_gift).setVisibility(View.GONE);
			findViewById(R.id.tv_nogift).setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Request 1000 with result 1 returns updated profile JSON in "u". It replaces user and
			// userJson but does not re-render the panels. A null data here throws and is caught
			// below, which also skips the photoView call.
			if (requestCode == 1000 && resultCode == 1) {
				userJson = data.getStringExtra("u");
				user = new UserProfile(userJson);
			}
			// Every other result, including picker results started by photoView, is passed on so
			// the photo view can handle its own requests.
			photoView.onActivityResult(requestCode, resultCode, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean interceptBack() {
		return false;
	}
}
