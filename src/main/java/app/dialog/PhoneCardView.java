/*
 * Form for paying with a phone card: the user picks one of three operator radio buttons, enters a
 * card number and password, and sees the amount set through setPay along with a fixed tip text.
 * The chosen operator is kept as a string code in cardType. On submit, checkInput validates the
 * inputs in order, and if they pass, the subclass's submit receives the code, card number,
 * password and amount.
 */
package app.dialog;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsanix.app.R;

public abstract class PhoneCardView extends LinearLayout {

	public RadioGroup operatorGroup;
	public RadioButton mobileRadio;
	public RadioButton unicomRadio;
	public RadioButton telecomRadio;
	public TextView payLabel;
	public EditText cardNumberInput;
	public EditText passwordInput;
	public TextView tipView;
	public Button submitButton;
	/**
	 * Shown by refreshPayInfo and sent with submit as a decimal string; stays 0 until setPay is
	 * called.
	 */
	public int payAmount;
	/**
	 * Empty until an operator is chosen; checkInput rejects the form while it stays empty.
	 */
	private String cardType = "";

	public Context context;

	public PhoneCardView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.pay_phonecard, this);
		initViews();
	}

	public abstract void submit(String payment, String cardType, String cardNumber, 
			String cardPWD, String paymentAmount, String tradeNo, String orderDesc, 
			String orderTime, String returnUrl, String noticeUrl);
	
	private void initViews() {
		operatorGroup = (RadioGroup) findViewById(R.id.radioGroup);
		mobileRadio = (RadioButton) findViewById(R.id.rbYD);
		unicomRadio = (RadioButton) findViewById(R.id.rbLT);
		telecomRadio = (RadioButton) findViewById(R.id.rbDX);
		// Each operator button maps to its own code; a checked id that matches none of them leaves
		// cardType as it was.
		operatorGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(mobileRadio.getId() == checkedId) {
					setCardType(PhoneCardView.this, "SZX");
				} else if(unicomRadio.getId() == checkedId) {
					setCardType(PhoneCardView.this, "UNICOM");
				} else if(telecomRadio.getId() == checkedId) {
					setCardType(PhoneCardView.this, "TELECOM");
				}
			}
		 
		});
 
		payLabel = (TextView) findViewById(R.id.payText);
		tipView = (TextView) findViewById(R.id.tip);
		cardNumberInput = (EditText) findViewById(R.id.cardNo);
		passwordInput = (EditText) findViewById(R.id.pwd);
		// Both inputs are capped at 32 characters.
		cardNumberInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
		passwordInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
		submitButton = (Button) findViewById(R.id.submit);
		submitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// pay by phonecard
				if (PhoneCardView.this.validate(PhoneCardView.this)) {
					// Payment type "1" and the amount as text are passed; the last five arguments
					// are always null here.
					PhoneCardView.this.submit("1",
						getCardType(PhoneCardView.this), 
						PhoneCardView.this.cardNumberInput.getText().toString(), 
						PhoneCardView.this.passwordInput.getText().toString(), 
						payAmount+"", null, null, null, null, null);
				}
			}
		});
	}
	
	public static String getCardType(PhoneCardView view) {
		return view.cardType;
	}

	/**
	 * Stores the code on the given view and returns the same code unchanged.
	 */
	public static String setCardType(PhoneCardView view, String cardType) {
		view.cardType = cardType;
		return cardType;
	}

	public static boolean validate(PhoneCardView view) {
		return view.checkInput();
	}

	/**
	 * Checks stop at the first failure, and each failure shows its own toast: first no card type,
	 * then a card number shorter than 8 or exactly 11 characters, then a password under 8. For
	 * example, a 10-character number passes, while 7 or 11 characters fail.
	 */
	private boolean checkInput() {
		int cardNoLen = cardNumberInput.getText().toString().length();
		if (TextUtils.isEmpty(cardType)) {
			Toast.makeText(context, "请选择（充值卡类型）", Toast.LENGTH_SHORT).show();
			return false;
		} else if (cardNoLen < 8 || cardNoLen == 11) {
			Toast.makeText(context, "充值卡号错误", Toast.LENGTH_SHORT).show();
			return false;
		} else if (passwordInput.getText().toString().length() < 8) {
			Toast.makeText(context, "密码错误", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Rewrites both labels from payAmount; setPay calls it, so the shown amount follows the last
	 * value set.
	 */
	private void refreshPayInfo() {
		payLabel.setText("充值金额" + payAmount + "元");
		tipView.setText(Html.fromHtml("<font color='#ff0033'>*重要提示</font>：<br>1、不支持从手机话费里直接扣费。<br>2、" +
				"强烈推荐<font color='#ff0033'>移动神州行充值卡</font>，移动/联通/电信的手机都能用。<br>3、只能使用<font " +
				"color='#ff0033'>全国通用</font>的手机话费充值卡，充值卡面额必须等于您要充值金额，否则将造成吞卡的情况" +
				"（扣费却无法获取服务）"));

	}

	public void setPay(int pay) {
		this.payAmount = pay;
		refreshPayInfo();
	}
	
}
