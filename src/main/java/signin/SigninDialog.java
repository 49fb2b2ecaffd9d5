/*
 * Builds the daily sign-in dialog: it updates the stored streak, then shows this week's seven
 * steps and the streak count. The streak grows only on the first opening of a day that follows a
 * sign-in yesterday; otherwise it restarts at 1. The OK button notifies the listener and then
 * closes the dialog.
 */
package signin;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.meta.chat.view.signin.StepsView;
import com.ralsanix.app.R;

import java.util.ArrayList;
import java.util.List;

import app.storage.AccountStore;
import app.util.DateUtils;
import common.SignStep;

/**
 * 每日签到：一周七天，显示连续签到的天数。
 * 签到日记在本地 "signin" (yyMMdd，BeachActivity 打开对话框时写入)，连续天数记在 "signin_days"。
 */
public class SigninDialog extends Dialog {

    public interface SigninListener {
        void onSigninDone();
    }

    private SigninListener signinListener;

    public SigninDialog(Context context) {
        super(context, R.style.mian_dialog);
        setCancelable(true);
        setContentView(R.layout.dialog_signin);

        // "signin" still holds the last day signed in: BeachActivity stores today after show().
        AccountStore prefs = new AccountStore(context);
        long now = System.currentTimeMillis();
        String today = DateUtils.normalizeTimeString(now, "yyMMdd");
        // Yesterday is now minus 24 hours, formatted the same way so that a plain string compare
        // works.
        String yesterday = DateUtils.normalizeTimeString(now - 24 * 3600 * 1000L, "yyMMdd");
        String last = prefs.getString("signin", "");
        int days = prefs.getInt("signin_days", 0);
        if (!today.equals(last)) {
            // Example: a last day of yesterday with 3 stored days gives 4; any older last day
            // gives 1.
            days = yesterday.equals(last) ? days + 1 : 1;
            prefs.putInt2("signin_days", days);
        }

        // The week's row: days already signed this week are finished.
        int done = (days - 1) % 7 + 1;
        List<SignStep> steps = new ArrayList<SignStep>();
        for (int i = 0; i < 7; i++) {
            // Day i+1 is worth i+1 points.
            steps.add(new SignStep(i < done ? 1 : 0, i + 1));
        }
        ((StepsView) findViewById(R.id.steps_view)).setStepNum(steps);
        ((TextView) findViewById(R.id.tv_signin_days)).setText("已连续签到" + days + "天");

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (signinListener != null) {
                    signinListener.onSigninDone();
                }
                dismiss();
            }
        });
    }

    public void setSigninListener(SigninListener listener) {
        this.signinListener = listener;
    }
}
