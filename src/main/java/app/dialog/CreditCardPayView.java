/*
 * Collects a credit card number, holder name, ID number and phone number for a top-up, checks
 * them, and passes them to a subclass through the abstract submit method. The constructor inflates
 * pay_creditcard and looks up the views. setPay stores the amount and fills the amount line and
 * the HTML tip. The submit button validates first and calls submit only on success, with the fixed
 * codes "2" and "21".
 */
package app.dialog;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsanix.app.R;

public abstract class CreditCardPayView extends LinearLayout {
	public Context context;
	public TextView tipView, payTextView;
	public EditText cardNoEdit, nameEdit, idEdit, phoneEdit;
	public Button submitButton;
	public int payAmount = 0;

	public CreditCardPayView(Context cxt) {
		super(cxt);
		this.context = cxt;
		LayoutInflater.from(context).inflate(R.layout.pay_creditcard, this);
		initViews();
	}

	private void initViews() {

		cardNoEdit = (EditText) findViewById(R.id.cardNo);
		nameEdit = (EditText) findViewById(R.id.uname);
		idEdit = (EditText) findViewById(R.id.uid);
		phoneEdit = (EditText) findViewById(R.id.phone);
		tipView = (TextView) findViewById(R.id.tip);
		payTextView = (TextView) findViewById(R.id.payText);

		submitButton = (Button) this.findViewById(R.id.submit);
		submitButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isInputValid(CreditCardPayView.this)) {
					// The amount goes out as decimal text, for example 100 becomes "100"; it stays
					// 0 if setPay was never called.
					submit("2", "21", cardNoEdit.getText().toString(), null, payAmount + "", phoneEdit.getText()
							.toString(), idEdit.getText().toString(), nameEdit.getText().toString(), null, null);

				}
			}
		});

	}

	/**
	 * Must be called to show the amount; the amount and tip views hold only the layout's text
	 * until then.
	 */
	public void setPay(int payMoney) {
		this.payAmount = payMoney;
		updateHint();
	}

	private void updateHint() {
		payTextView.setText("充值金额" + payAmount + "元");
		// Rendered through Html.fromHtml, so the font tags colour the two headings red and the br
		// tags break lines.
		String tip = "<font color='#ff0033'>充值流程</font><br/>银行卡无需开通网银即可支付<br/>1、提交后接听银行电话；<br/>2、语音提示输入银行密码；<br/>3、充值成功；<br/><font color='#ff0033'>提示：</font>连续输错两次密码，银行会将该账号冻结，第二天恢复使用，此冻结不会影响您正常存取款业务。";
		tipView.setText(Html.fromHtml(tip));
	}

	/**
	 * Same order and thresholds as the debit form: card at least 12 characters, name non-empty, ID
	 * at least 18, phone at least 11. Only the card-number toast text differs. The first failing
	 * field gets a toast and focus, and the method returns false.
	 */
	private boolean validateInput() {
		if (cardNoEdit.getText().toString().length() < 12) {
			Toast.makeText(context, "信用卡号错误", Toast.LENGTH_SHORT).show();
			cardNoEdit.requestFocus();
			return false;
		} else if (TextUtils.isEmpty(nameEdit.getText().toString())) {
			Toast.makeText(context, "用户名不能为空", Toast.LENGTH_SHORT).show();
			nameEdit.requestFocus();
			return false;
		}
		else if (idEdit.getText().toString().length() < 18) {
			Toast.makeText(context, "身份证号码错误", Toast.LENGTH_SHORT).show();
			idEdit.requestFocus();
			return false;
		}
		else if (phoneEdit.getText().toString().length() < 11) {
			Toast.makeText(context, "手机号码错误", Toast.LENGTH_SHORT).show();
			phoneEdit.requestFocus();
			return false;
		}
		return true;
	}

	/**
	 * Static wrapper the submit button calls to run the private check on the given view.
	 */
	public static boolean isInputValid(CreditCardPayView view) {
		return view.validateInput();
	}

	public abstract void submit(String payWay, String payCode, String account, String accountType, String receiptFee,
			String mobile, String username, String branch, String bankCode, String identNum);

}
