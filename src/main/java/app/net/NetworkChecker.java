/*
 * Reports whether any network on the device is in the CONNECTED state, through a lazily created
 * singleton that keeps the Context first passed to getInstance.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接工具
 */
public class NetworkChecker {

    private static NetworkChecker instance;
    private Context context;

    /**
     * 网络连接工具
     *
     * @param context 上下文
     */
    private NetworkChecker(Context context) {
        this.context = context;
    }

    /**
     * 获取实例
     *
     * @param context 上下文
     * @return 实例
     */
    public static NetworkChecker getInstance(Context context) {
        // Only the first caller's context is kept; contexts passed on later calls are ignored.
        if (instance == null)
            instance = new NetworkChecker(context);
        return instance;
    }

    /**
     * 检查网络是否畅通
     *
     * @return 网络畅通则返回true
     */
    public Boolean isConnected() {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            // One connected entry is enough: with Wi-Fi down but mobile CONNECTED the result is
            // true. A missing manager or a null list yields false.
            NetworkInfo netinfos[] = connManager.getAllNetworkInfo();
            if (netinfos != null) {
                for (int i = 0; i < netinfos.length; i++) {
                    if (netinfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
