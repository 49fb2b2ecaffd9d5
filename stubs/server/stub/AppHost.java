package stub;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.meta.chat.app.MsApplication;
import com.meta.chat.app.MsService;
import com.meta.chat.app.TestMsApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.config.AppConfig;
import app.model.UserProfile;
import app.net.ApiManager;
import app.storage.AccountStore;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric (not app code): starts the stand-in servers
 * on loopback, points the app's own settings at them (AppConfig and the "url_host" preference),
 * hands MsService's binder to the application's bindService, and follows the activities the app
 * starts, as the system would.
 */
public class AppHost {

    public final ApiStandIn api;
    public final ChatStandIn chat;
    public MsService service;
    public ServiceController<MsService> serviceController;

    public AppHost() throws Exception {
        // The app's singletons outlive a test inside Robolectric: no cached reply or user crosses over.
        ApiManager.getInstance().clearCache();
        api = new ApiStandIn().start();
        chat = new ChatStandIn().start();
        chat.nameOf = from -> api.users.containsKey(from) ? (String) api.users.get(from).get("name") : from;
        pointAtStandIns();
        serviceController = TestMsApplication.serviceController;
        service = serviceController.create().get();
        idle();
    }

    /** The app's settings for its servers, as ManageActivity sets them. */
    public void pointAtStandIns() {
        String base = api.baseUrl();
        AppConfig.MPC_HOSTS = new String[]{base};
        AppConfig.setBaseUrl(base);
        AppConfig.MPC_DOMAIN = chat.host();
        AppConfig.MPC_PORT = chat.port();
        new AccountStore(RuntimeEnvironment.getApplication()).putString2("url_host", base);
    }

    public void stop() {
        service.logout();
        api.stop();
        chat.stop();
    }

    /** Logs the stand-in's user in the way the app stores a login's reply (ApiManager, then the start). */
    public void logIn(Map<String, Object> user) {
        AccountStore account = new AccountStore(RuntimeEnvironment.getApplication());
        account.login((String) user.get("username"));
        account.saveUser(new UserProfile(ApiStandIn.render("{'username':'{username}','name':'{name}',"
                + "'userid':'{userid}','balance':'{balance}','sex':'{sex}','hascard':'{card}','isvip':'{isvip}',"
                + "'prostate':'{prostate}'}", user)));
        MsApplication.getInstance().initCachePath();
        ApiManager.getInstance().bindAccount(account);
    }

    /** The chat login the start makes (MsService.connect), once the chat stand-in sees the receiver. */
    public void connect(String username) throws InterruptedException {
        service.connect(username);
        waitFor(() -> chat.registered().contains(username));
    }

    public <T extends Activity> T launch(Class<T> type) {
        return launch(Robolectric.buildActivity(type));
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        return launch(Robolectric.buildActivity(type, intent));
    }

    private <T extends Activity> T launch(ActivityController<T> controller) {
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that `from` asked for last, or returns null when it asked for none. */
    public Activity follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            return null;
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return launch(type, intent);
    }

    /** Runs the main looper until the condition holds: network calls finish on other threads. */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
            idle();
        }
    }

    /** Waits until the app has called the API method, then lets its reply arrive. */
    public void waitForCall(String method) throws InterruptedException {
        waitFor(() -> api.count(method) > 0);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Whether the whole text reads on screen: laid out, not clipped by a parent, and not cut off. */
    public static boolean reads(TextView view) {
        Rect visible = new Rect();
        float text = view.getPaint().measureText(view.getText().toString());
        return view.isShown() && view.getLayout() != null && view.getGlobalVisibleRect(visible)
                && visible.width() == view.getWidth() && visible.height() == view.getHeight()
                && text <= view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight()
                && view.getLayout().getHeight() <= view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
