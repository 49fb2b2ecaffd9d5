/*
 * Shares a web-page link to a chat session or to the timeline. The constructor creates and
 * registers the API once. shareWebpage builds a web-page message from the linkurl, title and
 * content fields of the payload, attaches a 100 by 100 PNG thumbnail of the launcher icon, and
 * sends it through that API. bitmapToPngBytes is the static helper that turns the thumbnail into
 * bytes.
 */
package app.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.model.JsonItem;

import com.ralsanix.app.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WeixinShare {

    private static final String TAG = "MicroMsg.SDKSample.PayActivity";
    private Context context;
    private IWXAPI api;

    public WeixinShare(Context c) {
        this.context = c;
        api = WXAPIFactory.createWXAPI(c, "YOUR_WEIXIN_APP_ID");
        api.registerApp("YOUR_WEIXIN_APP_ID");
    }

    /**
     * Convert a bitmap to bytes in PNG format.
     *
     * @return bytes in PNG format.
     */
    public static byte[] bitmapToPngBytes(final Bitmap bitmap,
                                          final boolean recycle) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        // With recycle set, the bitmap's pixels are freed, and the caller must not use the bitmap
        // afterwards.
        if (recycle) {
            bitmap.recycle();
        }
        final byte[] result = output.toByteArray();
        // A failure to close is only printed, since the bytes have already been copied out.
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean shareWebpage(Context c, int scene, JsonItem data) {

        WXWebpageObject webpage = new WXWebpageObject();

        webpage.webpageUrl = data.getString("linkurl");

        WXMediaMessage msg = new WXMediaMessage(webpage);

        msg.title = data.getString("title");
        msg.description = data.getString("content");

        // The thumbnail always comes from the launcher icon.
        Bitmap thumb = BitmapFactory.decodeResource(this.context.getResources(), R.mipmap.ic_launcher);
        if (thumb != null) {
            // Only the scaled copy is recycled inside bitmapToPngBytes; the decoded original is
            // left to the garbage collector.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 100, 100, true);
            msg.thumbData = bitmapToPngBytes(thumbBmp, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // The current time in milliseconds serves as the transaction id for this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Scene 0 picks a chat session, and any other value, such as 1, picks the timeline.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;


        // The result tells whether the request reached the app, not whether the user finished
        // sharing.
        boolean result = api.sendReq(req);

        Log.d(TAG, "onPayFinish, api.sendReq flag = " + result);

        return result;
    }
}
