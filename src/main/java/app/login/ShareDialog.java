/*
 * A cancelable share dialog that holds a share payload and turns a tap into one of three actions:
 * opening a web page in WebActivity, or passing the payload to the registered ShareCallback with a
 * share type. The constructor fills in a default payload when none is given, inflates the layout,
 * binds the clickable views to this listener and then sizes the window to the screen. A callback
 * must be set through setCallback before either share option is tapped, because onClick calls it
 * directly.
 */
package app.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.config.AppConfig;
import app.model.JsonItem;

import com.meta.chat.WebActivity;
import com.ralsanix.app.R;

public class ShareDialog extends Dialog implements View.OnClickListener {
    public WeixinShare shareHelper;
    public JsonItem shareJson;

    private TextView cancelButton;
    private TextView weixinButton;
    private TextView weixinFriendButton;
    private Context context;
    private ShareCallback callback;

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    public ShareDialog(final Context context, JsonItem shareJson) {
        super(context, R.style.praise_dialog);
        this.context = context;

        // A null payload is replaced by a default holding title, content, linkurl and an empty
        // imageurl, so the callback still gets these four keys.
        if (shareJson != null) {
            this.shareJson = shareJson;
        } else {
            this.shareJson = new JsonItem("");
            this.shareJson.put("title", "美人鱼漂流瓶");
            this.shareJson.put("content", "最刺激新奇的玩法，邀请有缘人一起体验吧！");
            this.shareJson.put("linkurl", "http://a.app.qq.com/o/simple.jsp?pkgname=com.ralsanix.app");
            this.shareJson.put("imageurl", "");
        }


        setCancelable(true);
        setContentView(R.layout.dialog_share);

        // bindViews must run after setContentView, since findViewById looks up views in the
        // inflated layout.
        bindViews();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        int width = wm.getDefaultDisplay().getWidth();
        // The window takes the full display width and the display height less 50 pixels.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = width;
        lp.height = height - 50;
        getWindow().setAttributes(lp);
    }

    private void bindViews() {
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        weixinButton = (TextView) findViewById(R.id.iv_weixin);
        weixinFriendButton = (TextView) findViewById(R.id.iv_weixin_friend);


        cancelButton.setOnClickListener(this);
        weixinButton.setOnClickListener(this);
        weixinFriendButton.setOnClickListener(this);

        findViewById(R.id.iv_weixin_gzh).setOnClickListener(this);

    }


    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View v) {

        // The dialog closes first on every tap, including cancel, which has no case in the switch
        // and so does nothing more.
        this.dismiss();
        switch (v.getId()) {
            case R.id.iv_weixin_gzh:
                Intent intent = new Intent();
                intent.setClass(this.context, WebActivity.class);
                intent.putExtra("url", AppConfig.SHARE_URL);
                intent.putExtra("title", "关注公众号");
                context.startActivity(intent);
                break;

            // Type 0 and type 1 follow the numbering that WeixinShare.shareWebpage reads as its
            // scene, where 0 is a chat session and 1 the timeline.
            case R.id.iv_weixin:
                callback.onShareClick(shareJson, 0);
                break;

            case R.id.iv_weixin_friend:
                callback.onShareClick(shareJson, 1);
                break;

        }
    }

    public static interface ShareCallback {
        public void onShareClick(JsonItem data, int type);
    }
}
