/*
 * Collects payment details for one payment mode and submits them as a "recharge" request.
 * initViews reads the mode ("curMode"), amount ("pay") and goods id ("gid") from the intent.
 * initData finds contentSpan, and initListeners calls switchMode to fill it with that mode's form.
 * Each form's submit, or a direct bank tap, dispatches "recharge". onResponse then refreshes the
 * "admin" conversation on success and either opens a returned URL or shows a result dialog.
 * switchMode needs contentSpan, so it must not run before initData.
 */
package com.meta.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import app.base.MasterActivity;
import app.dialog.BankCardGridView;
import app.dialog.BankCardPayView;
import app.dialog.CreditCardPayView;
import app.dialog.MessageDialog;
import app.dialog.PhoneCardView;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.storage.AccountStore;
import app.util.Logger;

import com.meta.chat.app.MsApplication;
import com.ralsanix.app.R;

public class PayBankActivity extends MasterActivity implements View.OnClickListener, ResponseHandler.Callback2 {

	public static final int NO_SELECTION = -1;
	public static final int DEFAULT_MODE = 0;
	public static final int MODE_LIMIT = 2;
	public ViewGroup contentSpan;
	public BankCardGridView bankView;
	/**
	 * Must be non-null: switchMode and interceptBack call equals on it. It becomes "bankGrid"
	 * while the bank-detail form is shown.
	 */
	public String curMode;
	/**
	 * Stays -1 when the "pay" extra is missing; the same applies to goodsId with "gid".
	 */
	public int amount = -1;
	public int goodsId = -1;
	/**
	 * Code of the last tapped bank; set in onClick before the bankGrid form is built so that
	 * form's submit can send it.
	 */
	public String bankCode; 
	private String defaultCode = "00";
	

	@Override
	public void initViews() {
		setContentView(R.layout.activity_pay_bank);
		curMode = getIntent().getStringExtra("curMode");
		amount = getIntent().getIntExtra("pay", -1);
		goodsId = getIntent().getIntExtra("gid", -1);
	}

	@Override
	public void initListeners() {
		switchMode(curMode);
	}

	/**
	 * A new list view is built on each call, and bank taps come back to onClick with id bankGrid
	 * and the bank code as tag.
	 */
	private View createBankView() {
		bankView = new BankCardGridView(this);
		bankView.setPay(amount);
		bankView.setOnClickListenerBank(this);
		return bankView;
	}

	/**
	 * Sends the bank code remembered from the tap, not the bankCode argument. The cps and
	 * bankCode_order arguments are not used.
	 */
	private View createBankGridView() {
		BankCardPayView v = new BankCardPayView(this) {

			@Override
			public void submit(String payType, String cardType, String cardNum, String cps,
					String payprice, String mobnum, String IDNo, String accountName, String bankCode,
					String bankCode_order) {
				showLoading();
				ResponseHandler request = new ResponseHandler(PayBankActivity.this, PayBankActivity.this, "recharge");
				request.putHeader("type", payType);
				request.putHeader("card", cardType);
				request.putHeader("cardno", cardNum);
				request.putHeader("amt", payprice);
				request.putHeader("idno", IDNo);
				request.putHeader("mobnum", mobnum);
				request.putHeader("idname", accountName);
				request.putHeader("bank", PayBankActivity.this.bankCode); // 直接传code
				request.putHeader("gid", goodsId);
				ApiManager.getInstance().dispatch(request);
			}

		};
		v.setPay(amount);
		return v;
	}

	/**
	 * Same fields as the bank form, but the bank header is always the fixed "999".
	 */
	private View createCreditView() {
		CreditCardPayView v = new CreditCardPayView(this) {

			@Override
			public void submit(String payType, String cardType, String cardNum, String cps,
					String payprice, String mobnum, String IDNo, String accountName, String bankCode,
					String bankCode_order) {
				showLoading();
				ResponseHandler request = new ResponseHandler(PayBankActivity.this, PayBankActivity.this, "recharge");
				request.putHeader("type", payType);
				request.putHeader("card", cardType);
				request.putHeader("cardno", cardNum);
				request.putHeader("amt", payprice);
				request.putHeader("idno", IDNo);
				request.putHeader("mobnum", mobnum);
				request.putHeader("idname", accountName);
				request.putHeader("bank", "999");
				request.putHeader("gid", goodsId);
				ApiManager.getInstance().dispatch(request);
			}

		};
		v.setPay(amount);
		return v;
	}

	/**
	 * Sends the card password as "cardpw" and leaves out the identity, phone and bank fields that
	 * the card forms send.
	 */
	private View createPhoneView() {
		PhoneCardView v = new PhoneCardView(this) {

			@Override
			public void submit(String payType, String cardType, String cardNum, String cps,
					String payprice, String mobnum, String IDNo, String accountName, String bankCode,
					String bankCode_order) {
				showLoading();
				ResponseHandler request = new ResponseHandler(PayBankActivity.this, PayBankActivity.this, "recharge");
				request.putHeader("type", payType);
				request.putHeader("card", cardType);
				request.putHeader("cardno", cardNum);
				request.putHeader("cardpw", cps);
				request.putHeader("amt", payprice);
				request.putHeader("gid", goodsId);
				ApiManager.getInstance().dispatch(request);
			}

		};
		v.setPay(amount);
		return v;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result without data shows no dialog.
		if (data == null) {
			return;
		}
		String msg = "";
		/*****************************************************
		 * 
		 * 支付控件返回字符串:success、fail、cancel 分别代表支付成功，支付失败，支付取消
		 * 
		 ****************************************************/
		String str = data.getExtras().getString("pay_result");
		// A pay_result outside the three listed values still shows the dialog, with an empty
		// message; a missing pay_result throws on equalsIgnoreCase.
		if (str.equalsIgnoreCase("success")) {
			msg = "支付成功！";
		} else if (str.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("支付结果通知");
		builder.setMessage(msg);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Old views are removed first, and each call builds a fresh form, so typed input is lost on
	 * switching. An unknown mode leaves the span empty and the title unchanged.
	 */
	public void switchMode(String mode) {
		contentSpan.removeAllViews();
		if (mode.equals("paytype_bank")) {
			setTitleText("银行卡");
			contentSpan.addView(createBankView());
		} else if (mode.equals("paytype_credit")) {
			setTitleText("信用卡");
			contentSpan.addView(createCreditView());
		} else if (mode.equals("paytype_phone")) {
			setTitleText("话费充值卡");
			contentSpan.addView(createPhoneView());
		} else if (mode.equals("bankGrid")) {
			setTitleText("银行卡");
			contentSpan.addView(createBankGridView());
		}
	}

	@Override
	public void onResponse(int statusCode, Object result, String commandType) {
		dismissLoading();
		// The refresh happens for every successful reply, before the reply is routed below.
		if (statusCode == 1) {
			MsApplication.getInstance().getService().refreshConversation("admin");
		}
		// A reply containing "://" opens as a page in WebActivity; a reply starting with
		// "uppay=" gets no dialog; anything else shows the submitted message, and any other status
		// the failure message.
		if (statusCode == 1 && result.toString().contains("://")) {
			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", result.toString());
			intent.putExtra("title", "充值中心");
			startActivity(intent);
		} else if (statusCode != 1 || !result.toString().startsWith("uppay=")) {
			MessageDialog md = new MessageDialog(this).setTitleText("提示");
			if (statusCode == 1) {
				md.setMessage("提交成功，充值结果请注意稍后小秘书通知,或者进入“我的账户”查看“购买的商品”。");
				md.setPositiveButtonText("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}});
			}
			else {
				md.setMessage("提交失败，请检查后重试。");
				md.setPositiveButtonText("确定", null);
			} 
			md.show(); 
		}
	}

	@Override
	public boolean interceptBack() {
		Logger.debug("PayBankActivity", "curMode="+curMode);
		// From the bank-detail form, back returns to the bank list instead of closing; it always
		// returns true so the base class does not also handle it.
		if (curMode.equals("bankGrid")) {
			curMode = "paytype_bank";
			switchMode("paytype_bank");
		}
		else
			finish();
		return true;
	}

	@Override
	public void initData() {
		contentSpan = (ViewGroup) findViewById(R.id.contentSpan);
		// The top-left button is routed through onClick to interceptBack, so it behaves like the
		// back key.
		backButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.top_left_button) {
			interceptBack();
		} else if (v.getId() == R.id.bankGrid) {
			AccountStore store = new AccountStore(this);
			// Both ends get commas so that only whole codes match. For example, config "01,03"
			// gives ",01,03,": tag "03" finds ",03," and pays directly with type 6, while tag "0"
			// finds no ",0," and opens the bank-detail form.
			String banksCode = "," + store.getConfig("yeebank") + ","; // 银行代码
			bankCode = "" + v.getTag();
			if (banksCode.indexOf("," + v.getTag() + ",") > -1) { // 易宝网银
				showLoading();
				ResponseHandler request = new ResponseHandler(PayBankActivity.this, PayBankActivity.this, "recharge");
				request.putHeader("type", "6");
				request.putHeader("amt", amount);
				request.putHeader("bank", bankCode);
				request.putHeader("gid", goodsId);
				ApiManager.getInstance().dispatch(request);
			} else {
				curMode = "bankGrid";
				switchMode("bankGrid");
			}
		}
	}
}
