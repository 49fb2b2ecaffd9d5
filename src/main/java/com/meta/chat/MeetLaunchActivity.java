/*
 * Lets the user compose a meet request and send it to the server. The subject comes back from
 * MeetEditActivity, and the user picks one option in each of three groups: time, fee and plan. The
 * text of each chosen option is kept in jsonDatas, and the title's right button dispatches a
 * "setMeet" request built from the subject and those three texts. A success reply is recorded with
 * QuotaLimiter, saved in the app config and returned to the caller before the screen finishes.
 * initData has to run first, because it binds the views and seeds the default selections that a
 * send without any tap will use.
 */
package com.meta.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import app.base.MasterActivity;
import app.model.UserGroup;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.storage.QuotaLimiter;
import app.util.DialogHelper;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

public class MeetLaunchActivity extends MasterActivity implements View.OnClickListener, ResponseHandler.Callback2 {
	private TextView tv_subject;
	private TextView tv_time;
	private TextView tv_pay;
	private TextView tv_end;
	/**
	 * Index i holds the text of the selected option in row i of resId: 0 is time, 1 is fee and 2
	 * is plan. initData seeds it and onClick overwrites one slot per tap.
	 */
	public String[] jsonDatas = new String[3];
	/**
	 * Each row is one exclusive option group, with 3, 2 and 4 options. The row index found in
	 * onClick is also the jsonDatas index, so the rows must stay in time, fee, plan order.
	 */
	private int[][] resId = { { R.id.tv_meet_time_1, R.id.tv_meet_time_2, R.id.tv_meet_time_3 },
			{ R.id.tv_meet_pay_1, R.id.tv_meet_pay_2 }, { R.id.tv_meet_end_1, R.id.tv_meet_end_2, R.id.tv_meet_end_3, R.id.tv_meet_end_4 } };
	/**
	 * Given to setRightButtonText in initData, so the title's right button is what sends the meet.
	 */
	public View.OnClickListener onCreateMeetRightButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleLaunch(MeetLaunchActivity.this);
		}
	};

	/**
	 * Static bridge that only calls the private sendMeet on the given activity.
	 */
	public static void handleLaunch(MeetLaunchActivity launchActivity) {
		launchActivity.sendMeet();
	}

	/**
	 * Reads isProstate8 from the stored user. When it is false, this shows a dialog whose callback
	 * opens MainActivity with tag "Me". It returns false at once without waiting for the dialog.
	 */
	private boolean hasAvatar() {
		boolean hasAvatar = new AccountStore(this).getUser().isProstate8();
		if (hasAvatar) {
			return true;
		} else {
			DialogHelper.showMessage(this, "必须上传头像后才能发起约会哦!", new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					Intent intent = new Intent();
					intent.setClass(MeetLaunchActivity.this, MsApplication.getInstance().loadClass("MainActivity"));
					intent.putExtra("tag", "Me");
					MeetLaunchActivity.this.startActivity(intent);
					return false;
				}
			});
			return false;
		}
	}

	private void sendMeet() {
		// An empty subject is rejected before showLoading, so no loading indicator is left open
		// with nothing to dismiss it.
		if (tv_subject.getText().toString().equals("")) {
			showToast("约会主题不能为空");
			return;
		}
		showLoading();
		// "setMeet" is the transId that onResponse matches to recognise this reply.
		ResponseHandler responseHandler = new ResponseHandler(this, this, "setMeet");
		responseHandler
				.putHeader(
						"format",
						"{'id':'{id}','dateline':'{dateline t=MM.dd}','state':'{state}','subject':'{subject}','time':'{meettime}','fee':'{fee}','plans':'{plans}','user':'{<user>\"username\":\"{username}\",\"name\":\"{name}\"</user>}','users':'<users>{\"username\":\"{username}\",\"name\":\"{name}\"},</users>'}");

		responseHandler.putHeader("subject", tv_subject.getText().toString());
		// These are the texts currently in jsonDatas: the defaults from initData unless a tap
		// replaced them.
		responseHandler.putHeader("time", jsonDatas[0]);
		responseHandler.putHeader("fee", jsonDatas[1]);
		responseHandler.putHeader("plan", jsonDatas[2]);
		responseHandler.setPriority(5);
		ApiManager.getInstance().dispatch(responseHandler);
	}

	/**
	 * Keeps the selected state and the text colour in step: white when selected, grey (#666666)
	 * otherwise.
	 */
	public void setOptionSelected(TextView textView, boolean isSelect) {

		if (isSelect) {
			textView.setSelected(true);
			textView.setTextColor(Color.parseColor("#ffffff"));
		} else {
			textView.setSelected(false);
			textView.setTextColor(Color.parseColor("#666666"));
		}
	}

	@Override
	public void onResponse(int status, Object response, String transId) {
		// Dismissed for every reply before the transId is checked, which matches the showLoading
		// call in sendMeet.
		dismissLoading();
		if (transId.equals("setMeet")) {
			// Status 1 is success and status 2 shows the coupon toast. Any other status only hides
			// the loading indicator.
			if (status == 1) {
				showToast("约会已发起!");
				QuotaLimiter.recordMeet(this);
				MsApplication.getInstance().getConfig().saveMeet(new UserGroup(response.toString()));

				Intent intent = new Intent();
				intent.putExtra("meet", response.toString());
				// Result code 1 with the raw reply under "meet" hands the created meet back to the
				// activity that started this one.
				setResult(1, intent);
				finish();
			} else if (status == 2) {
				showToast("没有“约会券”哦，去海滩抽取吧！");
			}
		}
	}

	@Override
	public void initData() {
		tv_subject = (TextView) findViewById(R.id.et_subject);
		tv_subject.setOnClickListener(this);

		// Every option in all three groups, nine views in total, routes its clicks to onClick.
		for (int i = 0; i < resId.length; i++) {
			for (int j = 0; j < resId[i].length; j++) {
				findViewById(resId[i][j]).setOnClickListener(this);
			}
		}
		// Defaults are the second time option, the second fee option and the first plan option,
		// for example resId[0][1], which is tv_meet_time_2.
		tv_time = (TextView) findViewById(resId[0][1]);
		tv_pay = (TextView) findViewById(resId[1][1]);
		tv_end = (TextView) findViewById(resId[2][0]);

		setOptionSelected(tv_time, true);
		setOptionSelected(tv_pay, true);
		setOptionSelected(tv_end, true);
		tv_time.setSelected(true);
		tv_pay.setSelected(true);
		tv_end.setSelected(true);

		// Seeding from the defaults means a send with no taps still carries three non-null texts.
		jsonDatas[0] = tv_time.getText().toString();
		jsonDatas[1] = tv_pay.getText().toString();
		jsonDatas[2] = tv_end.getText().toString();
		setTitleText("发起约会");
		setRightButtonText("发起", onCreateMeetRightButtonClickListener);

	}

	@Override
	public void initListeners() {

	}

	@Override
	public void initViews() {
		setContentView(R.layout.activity_meet_launch);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1002, started by the subject tap, with result code 1 fills the subject. If
		// data is null, getStringExtra throws and the catch only prints it.
		if ((requestCode == 1002) && (resultCode == 1)) {
			try {
				tv_subject.setText(data.getStringExtra("subject"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// The subject is edited on a separate screen; its text arrives back through
		// onActivityResult.
		if (v.getId() == R.id.et_subject) {
			startActivityForResult(new Intent(this, MeetEditActivity.class), 1002);
		} else {
			// select the tapped option within its group and deselect the others
			for (int i = 0; i < resId.length; i++) {
				for (int j = 0; j < resId[i].length; j++) {
					// When the tapped id is found in row i, the k loop selects it and deselects
					// the rest of that row only. For example, tapping tv_meet_end_3 gives i=2;
					// index 2 is selected, indices 0, 1 and 3 are cleared, and jsonDatas[2] takes
					// its text. The return stops the scan of later rows.
					if (v.getId() == resId[i][j]) {
						for (int k = 0; k < resId[i].length; k++) {
							if (v.getId() == resId[i][k]) {
								setOptionSelected((TextView) findViewById(resId[i][k]), true);
								jsonDatas[i] = ((TextView) findViewById(resId[i][k])).getText().toString();
							} else {
								setOptionSelected((TextView) findViewById(resId[i][k]), false);
							}
						}
						return;
					}
				}
			}
		}

	}

	@Override
	public boolean interceptBack() {
		return false;
	}

}
