/*
 * Global, mutable configuration held in static fields. The static initializer points every URL at
 * the first entry of MPC_HOSTS, and setBaseUrl rebuilds all derived URLs from one base in a single
 * call, so they never mix hosts. The chat router host and port are kept apart from the HTTP URLs.
 */
package app.config;

/**
 * Server addresses and the app's id. The base URL is changed at run time by ApiClient.selectHost
 * (stored "url_host" preference or the first host that answers) and by ManageActivity; the other
 * URLs live on the same host and follow it.
 */
public class AppConfig {

    public static String appId = "3";

    /**
     * appId is read once here, when the class is loaded, so changing appId later does not change
     * this second host.
     */
    public static String[] MPC_HOSTS = new String[]{"http://app.chatservice.example/",
            "http://mpc" + appId + ".chatservice.example/"};

    /** Host of the chat router (Ice/Glacier2); ManageActivity and the "ice_host" preference set it. */
    public static String MPC_DOMAIN = "app.chatservice.example";
    public static int MPC_PORT = 4502;

    public static String userToken = "";

    public static String BASE_URL;
    public static String HOST_URL;
    public static String IMG_URL;
    public static String UPLOAD_URL;
    public static String SHARE_URL;
    public static String USER_URL;
    public static String PRIVACY_URL;
    public static String AGREE_URL;

    static {
        setBaseUrl(MPC_HOSTS[0]);
    }

    public static void setBaseUrl(String url) {
        BASE_URL = url;
        // HOST_URL is always the same value as BASE_URL.
        HOST_URL = url;
        IMG_URL = url + "img.ashx";
        UPLOAD_URL = url + "upload/";
        SHARE_URL = url + "web/share.html";
        USER_URL = url + "web/user.html";
        PRIVACY_URL = url + "web/privacy.html";
        AGREE_URL = url + "web/agree.html";
    }
}
