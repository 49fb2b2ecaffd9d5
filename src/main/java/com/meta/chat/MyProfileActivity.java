/*
 * Shows the signed-in user's profile and lets the user change the name, photo and other details.
 * initListeners starts a "getUserInfo" request, and onResponse fills the name, the displayed user
 * id, sex, profileView and, except for app ids "6" and "9", photoView. A name confirmed in
 * NameEditDialog is kept in pendingName and sent as "setUserinfo"; its success reply stores the
 * name in AccountStore and sets result 1. The edit button opens MyProfileEditActivity with the
 * last reply JSON and reapplies the JSON it returns. Static helpers choose CustomSpinner entries
 * by area id, id, text or key, and join tags into a TextView.
 */
package com.meta.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.base.MasterActivity;
import app.chatstore.AreaDao;
import app.config.AppConfig;
import app.dialog.NameEditDialog;
import app.model.CategoryNode;
import app.model.TypedNode;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.util.Logger;

import com.meta.chat.view.CustomSpinner;
import com.meta.chat.view.ProfileView;
import com.meta.chat.view.ProfileViewPhoto;
import com.ralsanix.app.R;

import java.util.List;

@SuppressLint("SimpleDateFormat")
public class MyProfileActivity extends MasterActivity implements View.OnClickListener, ResponseHandler.Callback2 {
	private TextView nameView;
	private TextView editNameButton;
	private TextView userIdView;
	private TextView sexView;
	private TextView ageView;
	private TextView locationView;
	private TextView incomeView;
	/**
	 * Created at the end of initData. The setUserinfo reply writes the confirmed name into it, so
	 * initData must run before that reply arrives.
	 */
	public AccountStore profileStore;
	public UserProfile userInfo;
	public ProfileViewPhoto photoView;
	public ProfileView profileView;
	/**
	 * Set by the name dialog before dispatch and read when the setUserinfo reply arrives and when
	 * the photo changes. Until a name is confirmed it is "", so a photo-change result carries an
	 * empty name.
	 */
	public String pendingName = "";
	/**
	 * Raw JSON of the last profile, from the getUserInfo reply or from the editor's result. It is
	 * passed to MyProfileEditActivity and is still "" if the edit button is tapped before the
	 * first reply.
	 */
	public String userInfoJson = "";

	/**
	 * Static accessor used from the anonymous NameEditDialog subclass to reach the private name
	 * view.
	 */
	public static TextView getNameView(MyProfileActivity userProfileActivity) {
		return userProfileActivity.nameView;
	}

	/**
	 * Builds the same getUserInfo request as requestUserInfoWithFlag but never calls setPriority,
	 * so the handler keeps its default priority.
	 */
	private void requestUserInfo() {
		ResponseHandler responseHandler = new ResponseHandler(this, this, "getUserInfo");
		responseHandler.putHeader("username", ApiManager.getInstance().getCurrentUserId());
		responseHandler
				.putHeader(
						"format",
						"{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
		ApiManager.getInstance().dispatch(responseHandler);
	}

	/**
	 * Area ids -1 and 0 select the first entry. Otherwise the area is looked up: if it has a
	 * parent (parentId > 0), the parent's entry is selected, else its own. For example, an area
	 * whose parentId is 12 selects the spinner item with id 12.
	 */
	public static void setSpinnerArea(Context context, CustomSpinner spinner, int areaId) {
		AreaDao dao = new AreaDao(context);
		if (areaId == -1 || areaId == 0) {
			spinner.setSelection(0);
			return;
		}
		CategoryNode areaDict = dao.findById(areaId);
		if (areaDict.getParentId() > 0) {
			CategoryNode city = dao.findById(areaDict.getParentId());
			selectSpinnerById(spinner, city.getId());
		} else {
			selectSpinnerById(spinner, areaDict.getId());
		}
	}

	/**
	 * Appends each tag's toString followed by a space, so tags A and B give "A B " and an empty
	 * list gives "".
	 */
	public static void showTags(TextView textView, List<TypedNode> tagList) {
		String tags = "";
		for (int i = 0; i < tagList.size(); i++) {
			tags += tagList.get(i).toString() + " ";
		}
		textView.setText(tags);
	}

	/**
	 * A null spinner, id -1 or a missing adapter leaves the selection as it is. Otherwise every
	 * item is cast to CategoryNode and the first item with a matching id is selected. If nothing
	 * matches, the selection does not change.
	 */
	public static void selectSpinnerById(CustomSpinner spinner, int id) {
		if (spinner == null || id == -1 || spinner.getAdapter() == null)
			return;
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			int classId = ((CategoryNode) spinner.getAdapter().getItem(i)).getId();
			if (classId == id) {
				spinner.setSelection(i);
				Logger.debug("Area set selection", spinner.getSelectedItem().toString() + " pos:" + i + " id:" + id);
				return;
			}
		}
	}

	/**
	 * Empty or null text, "0" and "-1" select the first item, and "300" selects the last. Any
	 * other text selects the first item whose toString equals it, and no match leaves the
	 * selection unchanged.
	 */
	public static void selectSpinnerByText(CustomSpinner spinner, String text) {
		if (TextUtils.isEmpty(text) || text.equals("0") || text.equals("-1")) {
			spinner.setSelection(0);
		} else if (text.equals("300")) {
			spinner.setSelection(spinner.getAdapter().getCount() - 1);
		} else {
			for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
				String value = spinner.getAdapter().getItem(i).toString();
				if (value.equals(text)) {
					spinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * Compares each TypedNode's value with key and selects the first match. A null key never
	 * matches, because equals returns false for null.
	 */
	public static void selectSpinnerByKey(CustomSpinner spinner, String key) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			String value = ((TypedNode) spinner.getAdapter().getItem(i)).getValue();
			if (value.equals(key)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Uses the same transId as requestUserInfo, so onResponse handles the reply identically. Only
	 * the priority passed to setPriority differs.
	 */
	public void requestUserInfoWithFlag(int flag) {
		ResponseHandler responseHandler = new ResponseHandler(this, this, "getUserInfo");
		responseHandler.putHeader("username", ApiManager.getInstance().getCurrentUserId());
		responseHandler
				.putHeader(
						"format",
						"{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
		responseHandler.setPriority(flag);
		ApiManager.getInstance().dispatch(responseHandler);
	}

	@Override
	public void onResponse(int status, Object response, String transId) {
		// Called first for every reply, which pairs with the showLoading call in initListeners.
		dismissLoading();
		// Any exception while applying a reply is logged and not rethrown, so a malformed reply
		// can leave the views partly filled.
		try {
			if (transId.equals("setUserinfo")) {
				if (status == 1) {
					// The name view, the stored "name" and the result intent all use pendingName,
					// the value captured when the dialog was confirmed.
					nameView.setText(pendingName);
					profileStore.putString2("name", pendingName);
					Toast.makeText(MyProfileActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.putExtra("name", pendingName);
					setResult(1, intent);
				} else {
					Toast.makeText(MyProfileActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
				}
			}

			else if (transId.equals("getUserInfo")) {
				if (status == 1) {
					// Kept so the edit button can hand the full profile to MyProfileEditActivity.
					userInfoJson = response.toString();
					userInfo = new UserProfile(response.toString());

					String appId = AppConfig.appId;
					// For app ids "6" and "9", initData never looks up photoView, so it is null
					// here and must be skipped.
					if (appId.equals("6") || appId.equals("9")) {
					} else {
						photoView.setUserPhoto(userInfo);
					}

					profileView.setUser(userInfo);

					nameView.setText(userInfo.getName());

					// sex code 384 is shown as male
					if (userInfo.getSex() == 384) {
						// The displayed id is appId, then a digit chosen by sex, then userId. For
						// example, appId "3" and userId 1024 give "371024" for code 384 and
						// "361024" otherwise.
						userIdView.setText(appId + "7" + userInfo.getUserId());
						sexView.setText("男");
					} else {
						userIdView.setText(appId + "6" + userInfo.getUserId());
						sexView.setText("女");
					}
				}
			}
		} catch (Exception e) {
			Logger.error("MyProfileActivity", "processData() :" + e.toString());
		}
	}

	@Override
	public void initData() {
		nameView = (TextView) findViewById(R.id.tv_uname);
		editNameButton = (TextView) findViewById(R.id.iv_edit_name);
		editNameButton.setOnClickListener(this);
		userIdView = (TextView) findViewById(R.id.iuseridtxt);
		sexView = (TextView) findViewById(R.id.sextxt);
		profileView = (ProfileView) findViewById(R.id.profileView);
		// The edit listener inside profileView is this activity, so its clicks arrive in onClick.
		profileView.setOnClickListenerEdit(this);

		String appId = AppConfig.appId;

		// The third applyState flag is false only for these two app ids. Those are also the only
		// ids for which photoView stays null, which onResponse and onActivityResult check again.
		if (appId.equals("6") || appId.equals("9")) {
			profileView.applyState(true, true, false);
		} else {
			profileView.applyState(true, true, true);
			photoView = (ProfileViewPhoto) findViewById(R.id.profileViewPhoto);
			// A photo change sets result 1 with pendingName so the caller sees that the profile
			// changed. startActivityForResult is forwarded so that photo results come back to this
			// activity and are then passed to photoView.
			photoView.setPhotoChangedListener(new ProfileViewPhoto.PhotoChangedListener() {
				@Override
				public void onPhotoChanged(String photoUrl) {
					Intent intent = new Intent();
					intent.putExtra("name", pendingName);
					setResult(1, intent);
				}

				@Override
				public void startActivityForResult(Intent intent, int requestCode) {
					MyProfileActivity.this.startActivityForResult(intent, requestCode);
				}
			});
		}
		profileStore = new AccountStore(this);
		setTitleText("我的资料");
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		try {
			// Request 1000 is started by the iv_edit_me click, and the editor returns the updated
			// profile JSON under "u".
			if ((requestCode == 1000) && (resultCode == 1)) {
				userInfoJson = data.getStringExtra("u");
				userInfo = new UserProfile(userInfoJson);
				profileView.setUser(userInfo);
				nameView.setText(userInfo.getName());
			}

			// Every result, including request 1000, is also passed to photoView, except for app
			// ids "6" and "9", where it is null.
			String appId = AppConfig.appId;
			if (appId.equals("6") || appId.equals("9")) {
			} else {
				photoView.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			// This catches failures such as a null data intent for request 1000 with result 1.
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_edit_name) {
			new NameEditDialog(this, nameView.getText().toString()) {

				@Override
				public void onNameConfirmed(String name) {
					// Stored before dispatch so the setUserinfo reply handler can apply the same
					// name.
					MyProfileActivity.this.pendingName = name;
					ResponseHandler responseHandler = new ResponseHandler(MyProfileActivity.this, MyProfileActivity.this, "setUserinfo");
					// The reply is stored as the whole user (ApiManager.setUserInfo), so it is asked
					// for in the same format as getUserInfo.
					responseHandler.putHeader("format", "{'userid':'{userid}','username':'{username}','groupid':'{groupid}','name':'{name}','appid':'{appid}','mob':'{mob}','birthday':'{birthday  t=yyyy-MM-dd}','sex':'{sex}','height':'{height}','region':'{region}','native':'{native}','mar':'{mar}','edu':'{edu}','trade':'{trade}','incom':'{incom}','hous':'{hous}','car':'{car}','blood':'{blood}','part':'{part}','live':'{live}','trait':'{trait}','hobby':'{hobby}','profile':'{profile}','logindate':'{logindate}','totalview':'{totalview}','prostate':'{prostate}','hascard':'{card}','isvip':'{isvip}','cond':\"<cond>{'age1':'{age1}','age2':'{age2}','hei1':'{hei1}','hei2':'{hei2}','region':'{region}','native':'{native}','mar':'{mar}','trade':'{trade}','edu':'{edu}','incom':'{incom}','profile':'{profile}'}</cond>\",'tags':\"<tags>{'tag0':'{tag0}','tag1':'{tag1}','tag2':'{tag2}','tag3':'{tag3}','tag4':'{tag4}','tag5':'{tag5}','tag6':'{tag6}','tag7':'{tag7}','tag8':'{tag8}','tag9':'{tag9}','tag10':'{tag10}','tag11':'{tag11}','tag12':'{tag12}','tag13':'{tag13}','tag14':'{tag14}','tag15':'{tag15}','tag16':'{tag16}','tag17':'{tag17}','tag18':'{tag18}','tag19':'{tag19}','tag20':'{tag20}','tag21':'{tag21}'}</tags>\",'gifts':\"<gifts>{'qty':'{qty}',<good>'title':'{subject}','pic':'<ThumbnailAtt>{filepath}</ThumbnailAtt>'</good>},</gifts>\",'alum':\"<alum>{'item':'{item}'},</alum>\",'Relate':\"<Relate>{'fav':'{fav}','denys':'{denys}','msgs':'{msgs}'}</Relate>\"},'balance':'{balance}','counter':'{<counter>\"chat\":\"{count4}\"</counter>}'}");
					responseHandler.putHeader("name", name);
					ApiManager.getInstance().dispatch(responseHandler);
					// The new name is shown at once, before the server replies.
					MyProfileActivity.getNameView(MyProfileActivity.this).setText(name);
				}
			}.show();
		} else if (v.getId() == R.id.iv_edit_me) {
			Intent intent = new Intent(this, MyProfileEditActivity.class);
			intent.putExtra("userInfo", userInfoJson);
			startActivityForResult(intent, 1000);
		}
	}

	@Override
	public void initViews() {
		setContentView(R.layout.activity_profile);
	}

	@Override
	public void initListeners() {
		// The first profile load is started from initListeners: loading is shown here and
		// dismissed in onResponse.
		showLoading();
		requestUserInfo();
	}

	@Override
	public boolean interceptBack() {
		return false;
	}

}
