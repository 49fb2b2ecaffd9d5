/*
 * Drives the OAuth login. login() asks the installed app for an authorization with user-info
 * scope, and requestAccessToken then exchanges the returned code for an access token through
 * ApiManager. Both HTTP replies come back to onResponse, told apart by the token string given to
 * each ResponseHandler. A token reply with a non-empty access_token chains into requestUserInfo,
 * and a user-info reply with an openid reaches the listener; every other outcome shows the errmsg
 * field as a toast. accessToken is set in the first step and handed to the listener in the second,
 * so a listener must be set before login starts.
 */
package app.login;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import app.model.JsonItem;
import app.net.ApiManager;
import app.net.ResponseHandler;
import app.util.Logger;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeixinLogin implements ResponseHandler.Callback {
    private static final String TAG = "LoginWithWeixin";
    public static final String STATE_LOGIN = "wx_login";
    public static final String SCOPE_USERINFO = "snsapi_userinfo";
    public LoginListener listener;
    public String accessToken;
    private Context context;
    private IWXAPI api;

    public WeixinLogin(Context c) {
        this.context = c;
    }

    /**
     * code is the authorization code from the login request, and the handler token routes the
     * reply to the access-token branch of onResponse.
     */
    public void requestAccessToken(String code) {

        String url = String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                "YOUR_WEIXIN_APP_ID",
                "YOUR_WEIXIN_APP_SECRET",
                code);

        ResponseHandler handler = new ResponseHandler(this.context, this, "getAccessTokenWeixinLogin");

        handler.setUrl(url);

        ApiManager.getInstance().dispatch(handler);

    }

    /**
     * data is the access-token reply, whose access_token and openid fields build the user-info
     * query.
     */
    public void requestUserInfo(JsonItem data) {
        String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                data.getString("access_token"),
                data.getString("openid"));
        ResponseHandler handler = new ResponseHandler(this.context, this, "getUserInfoWeixinLogin");
        handler.setUrl(url);
        ApiManager.getInstance().dispatch(handler);
    }

    public void login() {
        // The API object is created on the first login and reused on later ones.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this.context, "YOUR_WEIXIN_APP_ID", false);

        }
        // If the app is not installed, no request is sent and a toast is shown instead.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(this.context, "您还未安装微信", Toast.LENGTH_LONG).show();
            return;
        }

        api.registerApp("YOUR_WEIXIN_APP_ID");

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = SCOPE_USERINFO;
        // The state value is echoed back with the authorization reply, so the reply can be matched
        // to a login request.
        req.state = STATE_LOGIN;
        api.sendReq(req);
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(int code, Object response, String token) {
        // response is null when the request never went out (no network, status 11).
        JsonItem result = new JsonItem("" + response);
        // Code 1 marks success; any other code, or a missing access_token or openid, falls through
        // to the error toast at the end.
        if (token.equals("getAccessTokenWeixinLogin")) {
            if (code == 1) {
                //获取access_token
                accessToken = result.getString("access_token");

                if (!TextUtils.isEmpty(accessToken)) {
                    requestUserInfo(result);
                    return;
                }
            }
        } else if (token.equals("getUserInfoWeixinLogin")) {
            if (code == 1) {
                String id = result.getString("openid");
                if (!TextUtils.isEmpty(id)) {
                    Logger.log(TAG, "getUserMesg_result:" + result);
                    String nickname = result.getString("nickname");
                    int sex = Integer.parseInt(result.getString("sex").toString());
                    // 用户头像
                    String headimgurl = result.getString("headimgurl");
                    Logger.log(TAG, "用户基本信息:");
                    Logger.log(TAG, "nickname:" + nickname);
                    Logger.log(TAG, "sex:" + sex);
                    Logger.log(TAG, "headimgurl:" + headimgurl);

                    // The token from the first step is passed along with the full user-info JSON.
                    this.listener.onLoginSuccess(accessToken, result);
                    return;
                }
            }
        }
        // This is reached on any failed or incomplete reply, and shows the server's errmsg field.
        Toast.makeText(this.context, result.getString("errmsg"), Toast.LENGTH_LONG).show();
    }

    public static interface LoginListener {
        void onLoginSuccess(String accessToken, JsonItem result);
    }
}
