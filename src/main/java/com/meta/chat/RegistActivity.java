/*
 * Runs the sign-in and sign-up screen: a login tab that checks a phone number and password, a
 * register tab that registers with an SMS verification code, and WeChat or Huawei third-party
 * sign-in. Every server call is a ResponseHandler sent through ApiManager with this activity as
 * callback, so all replies arrive in onResponse and are told apart by method code ("getAcc",
 * "registx", "SendCodex"). The fields loginType, gender, age and the stored WeChat and Huawei
 * tokens carry state from a first "getAcc" lookup to a later registration. A lookup answering 9
 * opens the gender and age picker, whose buttons then send "registx". A successful "getAcc" or
 * "registx" binds the user and moves on to the next activity.
 */
package com.meta.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.base.BaseActivity;
import app.config.AppConfig;
import app.dialog.IdentifyingCodeDialog;
import app.login.WeixinLogin;
import app.model.JsonItem;
import app.model.UserProfile;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.util.Logger;
import app.util.NumberParser;

import com.meta.chat.app.MsApplication;
import com.meta.chat.view.WheelView;
import com.ralsanix.app.R;

import java.util.LinkedList;
import java.util.List;

public class RegistActivity extends BaseActivity implements ResponseHandler.Callback2, WeixinLogin.LoginListener, View.OnClickListener, TextWatcher {

	public static final String TAG = RegistActivity.class.getSimpleName();
	public TextView loginTab;
	public TextView registTab;
	/**
	 * True only while the register tab is shown; btn_regist uses it to choose registerWithCode
	 * (true) or loginWithAccount (false). Only showRegisterTab and showLoginTab change it.
	 */
	public boolean codeMode = false;
	public TextView maleButton;
	public TextView femaleButton;
	public TextView registButton;
	public CheckBox agreeBox;
	public TextView termsView;
	public TextView privacyView;
	/**
	 * Sent as the "sex" header. The male button sets "384" and the female button "385"; "385" also
	 * puts an IdentifyingCodeDialog in front of sending the SMS code, and together with
	 * limitAccount -9 sends the picker's OK button to the SDK login layout.
	 */
	public String gender = "384";  // default is male
	// widgets
	public EditText phoneEdit;
	public EditText passwordEdit;
	public EditText codeEdit;
	public TextView codeButton;
	/**
	 * Read from the intent extra spelled "limitAccout"; only the value -9 changes behaviour, in
	 * the picker's OK handler.
	 */
	public int limitAccount = 0;
	public String verifyCode;
	/**
	 * Stays 0 until the gender picker opens, which resets it to 22. onLoginSuccess treats age > 0
	 * as "picker already used" and registers directly instead of looking the account up first.
	 */
	public int age = 0;
	/**
	 * The four hw fields are filled by loginWithHuawei and read back by registerWithHuawei, so
	 * they bridge the lookup and the later registration.
	 */
	public String hwToken;
	public String hwOpenId;
	public String hwUnionId;
	public String hwName;
	/**
	 * Saved on the lookup path of onLoginSuccess so the picker buttons and btn_regist can call
	 * registerWithWeixin later without a new WeChat sign-in.
	 */
	public String wxToken;
	public JsonItem wxResult;
	/**
	 * "" for phone login or registration, "wx" or "hw" after a third-party lookup; it decides
	 * which registration the picker buttons and btn_regist run. Both tab switches reset it to "".
	 */
	public String loginType = "";
	public TextView sdkLoginButton;
	public TextView accLoginButton;
	public AccountStore userStore;

	/**
	 * Created only when the WeChat button is clicked; wxLogin needs it set, so a sign-in code must
	 * follow that click.
	 */
	public static WeixinLogin weixinLogin;
	/** The screen WXEntryActivity hands the WeChat sign-in code back to (wxLogin). */
	public static RegistActivity instance;

	public RegistActivity() {}

	@Override
	public void onLoginSuccess(String token, JsonItem wx_result) {

		if (age > 0) {
			registerWithWeixin(token, wx_result);
		}
		else {
			showLoading();
			wxToken = token;
			wxResult = wx_result;
			loginType = "wx";
			ResponseHandler request = new ResponseHandler(this, this, "getAcc");
			request.putHeader("openid", wx_result.getString("openid"));
			request.putHeader("wxtoken", token);
			ApiManager.getInstance().dispatch(request);
		}
	}

	/**
	 * The countdown thread starts as soon as the request is dispatched, whatever the reply. While
	 * it runs, onClick ignores further taps on the code button because countdown is above zero.
	 */
	public void sendVerificationCode() {
		ResponseHandler request = new ResponseHandler(this, this, "SendCodex");
		request.putHeader("mob", phoneEdit.getText().toString());
		request.putHeader("sex", gender);
		ApiManager.getInstance().dispatch(request);
		Thread t = new Thread(new CountdownRunnable());
		t.start();
	}

	@Override
	public void onResponse(int retCode, Object data, String method_code) {
		if (method_code.equals("SendCodex")) {
			if (retCode == 1) {
				if (data.toString().contains("CODE")) {
					// Keeps everything after the first five characters; a reply such as
					// "CODE=1234" leaves "1234".
					verifyCode = data.toString().substring(5);
					codeEdit.requestFocus();
				}
			}
		}
		else if (method_code.equals("registx") || method_code.equals("getAcc")) {

			if (retCode == 1) {
				MsApplication.getInstance().initCachePath();
				UserProfile user = new UserProfile(data.toString());
				sendBroadcast(new Intent("com.meta.chat.action.uid_changed"));
				getService().bindUser(user.getUsername());

				// Stores whatever age holds at this point, which is 0 for a plain account login
				// when the picker was never opened.
				new AccountStore(this).putInt2("age", age);

					// Starts from the class MsApplication reports for sign-in; when
					// AppConfig.appId is "1" the target is replaced by the class loaded under the
					// name "HelloActivity".
					Intent intent = new Intent();
					intent.setClass(this, MsApplication.getInstance().getSigninClass());
					if(AppConfig.appId.equals("1")) {
						intent.setClass(this, MsApplication.getInstance().loadClass("HelloActivity"));
					}
					startActivity(intent);
					finish();
			}
			else if (retCode == 9) {
					// A third-party lookup (loginType "wx" or "hw") that finds no account opens
					// the gender and age picker. A phone lookup instead clears the password and
					// switches to the register tab.
					if (!TextUtils.isEmpty(loginType)) {
						showRegisterSpan();
					}
					else {
						showToast("该号码未注册");
						passwordEdit.setText("");
						showRegisterTab();
					}
			}
			else if (retCode == 2) {
				showToast("验证码错误");
			}
			else if (retCode == 3) {
				showToast("该号码已注册，请登陆或者使用其他号码");
				passwordEdit.setText("");
				showLoginTab();
			}
			else {
				// pendingAccountLogin tells a failed phone and password login apart from other
				// requests, so only that case reports -3 as an invalid account and not as an error
				// code.
				if (pendingAccountLogin && retCode == -3) {
					showToast(getString(R.string.str_invalid_account));
				}
				else {
					showErrorCode(retCode);
				}
			}
		}
		// Cleared after every reply, including "SendCodex", so it only holds while the account
		// login request is outstanding.
		pendingAccountLogin = false;

		dismissLoading();
	}

	@Override
	public void initData() {

		loginTab = (TextView) findViewById(R.id.tab_left);
		registTab = (TextView) findViewById(R.id.tab_right);
		loginTab.setOnClickListener(this);
		registTab.setOnClickListener(this);
		loginTab.setSelected(true);

		limitAccount = getIntent().getIntExtra("limitAccout", 0);
		maleButton = (TextView) findViewById(R.id.button_male);
		femaleButton = (TextView) findViewById(R.id.button_female);
		phoneEdit = (EditText) findViewById(R.id.et_phone_num);
		passwordEdit = (EditText) findViewById(R.id.et_password);
		codeEdit = (EditText) findViewById(R.id.et_verification_code);
		codeButton = (TextView) findViewById(R.id.btn_verification_code);
		registButton = (TextView) findViewById(R.id.btn_regist);
		maleButton.setOnClickListener(this);
		femaleButton.setOnClickListener(this);
		codeButton.setOnClickListener(this);
		registButton.setOnClickListener(this);

		// The Huawei button is shown only on a Huawei device whose UMENG_CHANNEL metadata has one
		// particular value; its click listener is attached either way.
		if (MsApplication.getInstance().isHuawei() && MsApplication.getInstance().getMetaData("UMENG_CHANNEL").equals("330121")) {
			findViewById(R.id.button_huawei).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.button_huawei).setVisibility(View.GONE);
		}
		findViewById(R.id.button_huawei).setOnClickListener(this);

		findViewById(R.id.button_weixin).setOnClickListener(this);

		findViewById(R.id.loginFeedback).setOnClickListener(this);

		sdkLoginButton = (TextView) findViewById(R.id.tv_sdkLogin);
		accLoginButton = (TextView) findViewById(R.id.tv_accLogin);

		sdkLoginButton.setOnClickListener(this);
		accLoginButton.setOnClickListener(this);

		phoneEdit.addTextChangedListener(this);
		codeEdit.addTextChangedListener(this);
		codeButton.setSelected(false);

		agreeBox = (CheckBox) findViewById(R.id.cbAgree);
		termsView = (TextView) findViewById(R.id.termsAndConditon);
		privacyView = (TextView) findViewById(R.id.privacy);
		// Each label gets a URLSpan across its whole length, and LinkMovementMethod makes the span
		// react to taps, so the terms and privacy texts open AppConfig.USER_URL and
		// AppConfig.PRIVACY_URL.
		SpannableString s1 = new SpannableString("用户协议");
		s1.setSpan(new URLSpan(AppConfig.USER_URL), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		SpannableString s2 = new SpannableString("隐私政策");
		s2.setSpan(new URLSpan(AppConfig.PRIVACY_URL), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		termsView.setText(s1);
		termsView.setMovementMethod(LinkMovementMethod.getInstance());

		privacyView.setText(s2);
		privacyView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public boolean interceptBack() {
		return false;
	}

	@Override
	public void initViews() {
		// Assigned before the layout is set so WXEntryActivity can find the current screen for
		// wxLogin.
		instance = this;
		setContentView(R.layout.activity_regist);
	}

	/**
	 * Called by WXEntryActivity with the code of a WeChat sign-in that weixinLogin started.
	 */
	public void wxLogin(String code) {
		// Hands the code to the WeixinLogin made by the WeChat button; a successful exchange
		// reaches onLoginSuccess through the listener set there.
		weixinLogin.requestAccessToken(code);
	}

	@Override
	public void initListeners() {

	}

	/**
	 * The Handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs on the UI thread. msg.what carries the seconds left; 0 restores the
	 * button label and unselects it.
	 */
	public Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what > 0) {
				countdown = msg.what;
				codeButton.setText("" + msg.what);
				codeButton.setSelected(true);
			}
			else {
				countdown = 0;
				codeButton.setText("验证码");
				codeButton.setSelected(false);
			}
		};
	};

	/**
	 * Non-zero while the SMS resend wait runs. onClick refuses a new code request, and
	 * onTextChanged leaves the code button selected, until it returns to 0.
	 */
	public int countdown = 0;

	/**
	 * Counts down from 60 with one-second sleeps and posts each new value, so after one second the
	 * button shows "59". After the loop it posts 0 once more; the handler treats that like the
	 * final 0.
	 */
	public class CountdownRunnable implements Runnable {

		@Override
		public void run() {
			int count = 60;
			while (count > 0) {
				try {
					Thread.sleep(1000);
					count--;
					countdownHandler.sendEmptyMessage(count);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			countdownHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {

		if (phoneEdit.isFocused()) {
			if (NumberParser.isPhoneNumber(s.toString())) {
				if (countdown == 0) {
					codeButton.setSelected(false);
				}
			}
			else {
				codeButton.setSelected(true);
			}
		}
		else {
			if (s.toString().length() > 3) {
				registButton.setSelected(false);
			}
			else {
				registButton.setSelected(true);
			}
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_verification_code) {
			if (countdown > 0) {
				return;
			}
			if(!NumberParser.isPhoneNumber(phoneEdit.getText().toString())) {
				showToast("输入手机号");
				return;
			}
			// check identify code
			if (gender == "385") {
				// For gender "385" the code is sent only after the dialog reports success;
				// cancelling sends nothing.
				new IdentifyingCodeDialog(this) {
					@Override
					public void onVerifyResult(boolean is_OK) {
						if (is_OK) {
							sendVerificationCode();
						}
					}

					@Override
					public void onCancelled() {
					}
				}.show();
			}
			else {
				sendVerificationCode();
			}
		}
		else if (v.getId() == R.id.tab_left) {  // show login
			showLoginTab();
		}
		else if (v.getId() == R.id.tab_right) { // show register
			showRegisterTab();
		}
		else if(v.getId() == R.id.tv_sdkLogin) {
			switchSdkLogin(true);
		}
		else if(v.getId() == R.id.tv_accLogin) {
			switchSdkLogin(false);
		}
		else if(v.getId() == R.id.button_male || v.getId() == R.id.button_female) {

			if(v.getId() == R.id.button_male) {
				gender = "384";
			}
			else {
				gender = "385";
			}

			// The gender buttons also open an age wheel inside an AlertDialog. OK and the second
			// button then finish whichever registration loginType points to.
			View mWheel = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);

			WheelView wv = (WheelView)mWheel.findViewById(R.id.wheel_view_wv);
			wv.setOffset(2);
			List<String> items = new LinkedList<String>();
			// Builds 64 entries from "16岁" to "79岁"; list index i stands for age i + 16.
			for(int i=16;i<80;i++){
				items.add(String.valueOf(i)+"岁");
			}
			wv.setItems(items);
			// Index 6 is "22岁", which is why age is preset to 22 without waiting for a wheel
			// callback.
			wv.setSeletion(6);
			age = 22;

			// The callback's index counts the two offset slots, so selectedIndex 8 gives 8 + 16 -
			// 2 = 22, the same age as list index 6.
			wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
				@Override
				public void onSelected(int selectedIndex, String item) {

					Logger.debug(TAG, "[Dialog]selectedIndex: " + selectedIndex + ", item: " + item);
					// selectedIndex includes the wheel's offset of 2
					age = selectedIndex + 16 - 2;
				}
			});
			// The dialog is shown first and then its window content is replaced with the wheel
			// layout, so both buttons are looked up inside mWheel, not the activity.
			AlertDialog dialog = new AlertDialog.Builder(this).show();
			dialog.getWindow().setContentView(mWheel);
			TextView mBtnOk = (TextView) mWheel.findViewById(R.id.dialog_btn_ok);
			TextView mBtnWait = (TextView) mWheel.findViewById(R.id.dialog_btn_wait);

			gender.equals("384");

			// Hides the picker area and finishes a third-party registration. For a phone user it
			// either shows the phone, password and code fields or, for limitAccount -9 with gender
			// "385", the SDK login layout. It then brings back the register button hidden by
			// showRegisterSpan.
			mBtnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					findViewById(R.id.registSpan).setVisibility(View.GONE);
					if (loginType.equals("hw")) {
						registerWithHuawei(hwToken, hwName);
					}
					else if (loginType.equals("wx")) {
						registerWithWeixin(wxToken, wxResult);
					}
					else {
						if (limitAccount == -9 && gender.equals("385")) {
							switchSdkLogin(true);
						}
						else {
				        	findViewById(R.id.registmob).setVisibility(View.VISIBLE);
				        	findViewById(R.id.lay_login).setVisibility(View.VISIBLE);
							findViewById(R.id.lay_verification).setVisibility(View.VISIBLE);
						}
					}
					registButton.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}
			});

			// Unlike OK, this button registers right away with the age and gender currently set,
			// including registerWithCode for a phone user, whose input checks may stop it.
			mBtnWait.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (loginType.equals("hw")) {
						registerWithHuawei(hwToken, hwName);
					}
					else if (loginType.equals("wx")){
						registerWithWeixin(wxToken, wxResult);
					}
					else {
						registerWithCode();
					}
					dialog.dismiss();
				}
			});
		}
		else if (v.getId() == R.id.btn_regist) {
			// codeMode picks phone registration or phone login; after that, a pending third-party
			// loginType also sends its registration.
			if (codeMode) {
				registerWithCode();
			}
			else {
				loginWithAccount();
			}
			if (loginType.equals("hw")) {
				registerWithHuawei(hwToken, hwName);
			}
			else if (loginType.equals("wx")) {
				registerWithWeixin(wxToken, wxResult);
			}
		}
		else if (v.getId() == R.id.button_huawei) {
			// Only checks the agreement box; the click starts no sign-in of its own.
			if(!agreeBox.isChecked()) {
				showToast("请勾选用户隐私协议");
				return;
			}
		}
		else if (v.getId() == R.id.button_weixin) {
			if (!agreeBox.isChecked()) {
				showToast("请勾选用户隐私协议");
				return;
			}
			// Sign-in starts on the shared static instance, and the listener routes the result
			// back to onLoginSuccess.
			weixinLogin = new WeixinLogin(this);
			weixinLogin.login();
			weixinLogin.setListener(this);
		}
		else if (v.getId() == R.id.loginFeedback) {
			Intent intent = new Intent(this, FeedbackActivity.class);
			intent.putExtra("feedbackIntent", "feedbackIntent");
			startActivity(intent);
		}
	}

	/**
	 * Used for phone login: the number must pass NumberParser.isPhoneNumber and the password needs
	 * at least 6 characters. Each failure shows a toast and moves focus to the bad field.
	 */
	private boolean validateRegisterInput() {
		String mob = phoneEdit.getText().toString();
		if (!NumberParser.isPhoneNumber(mob)) {
			Toast.makeText(RegistActivity.this, "输入正确的手机号", Toast.LENGTH_SHORT).show();
			phoneEdit.requestFocus();
			return false;
		}
		String pw = passwordEdit.getText().toString();
		if (pw.length() < 6) {
			Toast.makeText(RegistActivity.this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
			passwordEdit.requestFocus();
			return false;
		}

		return true;
	}

	/**
	 * Used for phone registration: the same checks as validateRegisterInput plus a verification
	 * code of at least 4 characters, checked between the number and the password.
	 */
	private boolean validateCodeLoginInput() {
		String mob = phoneEdit.getText().toString();
		if (!NumberParser.isPhoneNumber(mob)) {
			Toast.makeText(RegistActivity.this, "输入正确的手机号", Toast.LENGTH_SHORT).show();
			phoneEdit.requestFocus();
			return false;
		}
		String code = codeEdit.getText().toString();
		if (code.length() < 4) {
			showToast("验证码不正确");
			codeEdit.requestFocus();
			return false;
		}
		String pw = passwordEdit.getText().toString();
		if (pw.length() < 6) {
			Toast.makeText(RegistActivity.this, "密码不能少于6位", Toast.LENGTH_SHORT).show();
			passwordEdit.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * The openid, unionid and token headers come from the stored hw fields, so loginWithHuawei
	 * must have run first; only the name comes from the argument. Gender and age come from the
	 * picker.
	 */
	public void registerWithHuawei(String token, String name) {
		showLoading();
		ResponseHandler request = new ResponseHandler(this, this, "registx");
		request.putHeader("name", name);
		request.putHeader("hwopenid", hwOpenId);
		request.putHeader("hwunionid", hwUnionId);
		request.putHeader("hwtoken", hwToken);
		request.putHeader("sex", gender);
		request.putHeader("age", age);
		ApiManager.getInstance().dispatch(request);
	}

	/**
	 * Keeps the Huawei identity and sets loginType "hw" before the lookup, so a 9 reply opens the
	 * picker and registerWithHuawei can reuse these values.
	 */
	public void loginWithHuawei(String openId, String unionId, String token, String name) {
		showLoading();
		hwOpenId = openId;
		hwUnionId = unionId;
		hwToken = token;
		hwName = name;
		loginType = "hw";

		ResponseHandler request = new ResponseHandler(this, this, "getAcc");
		request.putHeader("hwopenid", hwOpenId);
		request.putHeader("hwunionid", hwUnionId);
		request.putHeader("hwtoken", hwToken);

		ApiManager.getInstance().dispatch(request);
	}

	/**
	 * The openid and nickname come out of the WeChat result; the reply is handled by the shared
	 * "registx" branch of onResponse.
	 */
	public void registerWithWeixin(String token, JsonItem wx_result) {
		showLoading();
		ResponseHandler request = new ResponseHandler(this, this, "registx");
		request.putHeader("openid", wx_result.getString("openid"));
		request.putHeader("name", wx_result.getString("nickname"));
		request.putHeader("wxtoken", token);
		request.putHeader("sex", gender);
		request.putHeader("age", age);
		ApiManager.getInstance().dispatch(request);
	}

	/**
	 * True from dispatching an account login until the next reply clears it; only used to map -3
	 * to the invalid-account message.
	 */
	public boolean pendingAccountLogin = false;


	/**
	 * Needs the agreement box ticked and valid input, then looks the account up by phone number
	 * and password.
	 */
	public void loginWithAccount() {
		if (!agreeBox.isChecked()) {
			showToast("请勾选用户隐私协议");
			return;
		}
		if (!validateRegisterInput()) {
			return;
		}

		showLoading();
		ResponseHandler request = new ResponseHandler(this, this, "getAcc");
		request.putHeader("acc", phoneEdit.getText().toString());
		request.putHeader("password", passwordEdit.getText().toString());
		ApiManager.getInstance().dispatch(request);
		pendingAccountLogin = true;
	}

	/**
	 * Needs the agreement box ticked and valid input. The number, password and SMS code go with
	 * gender and age in one "registx" request, and its reply uses the shared result table.
	 */
	public void registerWithCode() {
		if (!agreeBox.isChecked()) {
			showToast("请勾选用户隐私协议");
			return;
		}

		if (!validateCodeLoginInput()) {
			return;
		}

		showLoading();
		ResponseHandler request = new ResponseHandler(this, this, "registx");
		request.putHeader("mob", phoneEdit.getText().toString());
		request.putHeader("accpw", passwordEdit.getText().toString());
		request.putHeader("code", codeEdit.getText().toString());
		request.putHeader("sex", gender);
		request.putHeader("age", age);
		ApiManager.getInstance().dispatch(request);
	}

	/**
	 * Shows the gender and age picker area and hides the login layouts. The register button stays
	 * hidden until the picker's OK button shows it again.
	 */
	public void showRegisterSpan() {
		findViewById(R.id.registSpan).setVisibility(View.VISIBLE);

		registButton.setVisibility(View.GONE);
		registButton.setText("立即注册");
		findViewById(R.id.lay_login).setVisibility(View.GONE);
		findViewById(R.id.lay_sdkLogin).setVisibility(View.GONE);
	}

	/**
	 * True shows the SDK login layout and the button that switches back; false shows the phone
	 * login fields and the button for the SDK layout. The two switch buttons are always shown one
	 * at a time.
	 */
	public void switchSdkLogin(boolean isAppLogin) {
		if(isAppLogin) {
        	findViewById(R.id.registmob).setVisibility(View.GONE);
        	findViewById(R.id.lay_sdkLogin).setVisibility(View.VISIBLE);
        	accLoginButton.setVisibility(View.VISIBLE);
        	sdkLoginButton.setVisibility(View.GONE);
		}
		else {
        	findViewById(R.id.registmob).setVisibility(View.VISIBLE);
			findViewById(R.id.lay_login).setVisibility(View.VISIBLE);
        	findViewById(R.id.lay_sdkLogin).setVisibility(View.GONE);
        	sdkLoginButton.setVisibility(View.VISIBLE);
        	accLoginButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the picker area only when switching from the other tab, so a repeated tap on this tab
	 * does not reset the layout. It sets codeMode and clears loginType, so btn_regist then runs
	 * registerWithCode.
	 */
	public void showRegisterTab() {
		if (!registTab.isSelected()) {
			showRegisterSpan();
		}
		sdkLoginButton.setVisibility(View.GONE);
		accLoginButton.setVisibility(View.GONE);
		findViewById(R.id.registmob).setVisibility(View.GONE);
		findViewById(R.id.lay_sdkLogin).setVisibility(View.GONE);
		registTab.setSelected(true);
		loginTab.setSelected(false);
		codeMode = true;
		loginType = "";
	}

	/**
	 * Resets to phone login: btn_regist now runs loginWithAccount, the SDK layout is shown first,
	 * and the code row and picker area are hidden.
	 */
	public void showLoginTab() {
		loginTab.setSelected(true);
		registTab.setSelected(false);
		codeMode = false;

		registButton.setVisibility(View.VISIBLE);
		registButton.setText("登陆");
		switchSdkLogin(true);
		findViewById(R.id.lay_verification).setVisibility(View.GONE);
		findViewById(R.id.registSpan).setVisibility(View.GONE);

		loginType = "";
	}
}
