/*
 * Base for the app's activities. onCreate registers the activity with the MsApplication instance,
 * then runs the subclass hooks initViews, initData and initListeners in that order; onDestroy
 * unregisters it and drops any loading dialog. Lifecycle overrides force portrait on resume and
 * hide the soft keyboard on stop. When a subclass enables it, onStart also hands the class and
 * intent extras to the application. Helpers cover toasts, a single reusable loading dialog,
 * error-code toasts and a click report whose reply is ignored.
 */
package app.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;
import com.ralsanix.app.R;

import app.net.ApiManager;
import app.net.ResponseHandler;

public abstract class BaseActivity extends Activity {

    /**
     * Set in onCreate before initAll, so the subclass hooks and every helper here can use it; it
     * is null until then.
     */
    public MsApplication app;
    /**
     * Created lazily by showLoadingIn and reused by later calls; onDestroy dismisses it and clears
     * it.
     */
    public Dialog loadingDialog;

    public abstract void initViews();

    public abstract void initData();

    public abstract void initListeners();

    /**
     * Returning true makes onKeyDown consume the back key, so the default back handling does not
     * run.
     */
    public abstract boolean interceptBack();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MsApplication) getApplication();
        // Registration comes before initAll, so the application already lists this activity while
        // the subclass hooks run; onDestroy removes it again.
        app.addActivity(this);
        initAll();
    }

    public void initAll() {
        initViews();
        initData();
        initListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.app.removeActivity(this);
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Portrait is requested before super.onResume on every resume, and only when the current
        // request differs, so an activity already set to portrait is left untouched.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hiding on stop keeps the soft keyboard from staying up after this activity leaves the
        // screen.
        hideKeyboard();
    }

    public void hideKeyboard() {
        // Without a focused view holding a window token there is no window to hide the keyboard
        // from, so nothing is done.
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
                    (getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public MsService getService() {
        return app.getService();
    }


    public void showLoading() {
        showLoadingIn(this);
    }

    /**
     * The context is used only when the dialog is first built; later calls reuse the existing
     * dialog whatever context they pass. A finishing activity gets no new dialog, but one built
     * earlier is still shown.
     */
    public void showLoadingIn(Context context) {
        if (!isFinishing()) {
            if (loadingDialog == null) {
                loadingDialog = createLoadingDialog(context, getString(R.string.loading));
            }
        }
        if (loadingDialog != null) {
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

    }

    private Dialog createLoadingDialog(Context context, String str) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_progress, null);
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
        ImageView imageView = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);
        imageView.startAnimation(rotateAnimation);
        tipTextView.setText(str);
        Dialog loadingDialog = new Dialog(context, R.style.praise_dialog);
        // Although the dialog is not cancelable, this listener still dismisses it on the back key;
        // returning false leaves the key event unconsumed.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialogInterface.dismiss();
                }
                return false;
            }
        });
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }

    public String getNamePattern() {
        return ".*";
    }

    /**
     * Maps a result code to a toast: 0, 12, 4, 11, -3, 2 and 9 each show their own message, and
     * any other code shows nothing.
     */
    public void showErrorCode(int code) {
        switch (code) {
            case 0:
                showToast(getString(R.string.str_failed));
                break;
            //响应时间超时
            case 12: {
                showToast(getString(R.string.str_net_timeout));
                break;
            }
            //空数据
            case 4:
                showToast(getString(R.string.str_empty));
                break;
            //连接失败
            case 11:
                showToast(getString(R.string.str_net_failed));
                break;
            case -3:
                showToast(getString(R.string.str_abnormal_account));
                break;
            case 2:
                showToast("请求被拒绝");
                break;
            case 9:
                showToast(getString(R.string.str_not_login));
                break;
        }
    }

    /**
     * Defaults to false; a subclass that returns true makes onStart pass its class and intent
     * extras to the application's setPayTarget.
     */
    public Boolean isReportEnabled() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (interceptBack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isReportEnabled()) {
            // getExtras returns null when the starting intent carried no extras, and that null is
            // passed on as is.
            app.setPayTarget(getClass(), getIntent().getExtras());
        }
    }

    /**
     * Sends a request tagged click with the type in a key header; the callback is empty, so the
     * response and any failure are ignored.
     */
    public void reportClick(String type) {
        // 记录用户点击
        ResponseHandler handler = new ResponseHandler(this, new ResponseHandler.Callback2() {
            @Override
            public void onResponse(int code, Object result, String tag) {

            }
        }, "click");
        handler.putHeader("key", type);
        ApiManager.getInstance().dispatch(handler);
    }

}
