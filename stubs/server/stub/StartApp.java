package stub;

import android.Manifest;
import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.meta.chat.SplashActivity;
import com.ralsanix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app from its launcher under Robolectric against the
 * stand-ins, as a new user would, and writes each screen it reached with a screenshot to
 * target/start/reached.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final StringBuilder reached = new StringBuilder();
    private int count;

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try {
            Activity splash = host.launch(SplashActivity.class);
            record(splash);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
            AppHost.idleFor(3000);
            host.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            Activity regist = host.follow(splash);
            record(regist);
            register(host, regist, "13800000001", "secret1");
            host.waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null);
            Activity beach = host.follow(regist);
            host.waitForCall("getfee");
            record(beach);
        } finally {
            File out = new File("target/start/reached.txt");
            out.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(out)) {
                w.write(reached.toString());
            }
            host.stop();
        }
    }

    /** Registration by phone as a new user does it, with the code the stand-in sent. */
    public static void register(AppHost host, Activity regist, String phone, String password) throws Exception {
        regist.findViewById(R.id.tab_right).performClick();
        regist.findViewById(R.id.button_male).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_ok).performClick();
        ((EditText) regist.findViewById(R.id.et_phone_num)).setText(phone);
        regist.findViewById(R.id.btn_verification_code).performClick();
        host.waitFor(() -> host.api.codes.containsKey(phone));
        ((EditText) regist.findViewById(R.id.et_verification_code)).setText(host.api.codes.get(phone));
        ((EditText) regist.findViewById(R.id.et_password)).setText(password);
        ((CheckBox) regist.findViewById(R.id.cbAgree)).setChecked(true);
        regist.findViewById(R.id.btn_regist).performClick();
    }

    private void record(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        int n = ++count;
        File shot = AppHost.screenshot(activity, new File("target/start/" + n + "-" + name + ".png"));
        reached.append(name).append(' ').append(shot.getPath()).append('\n');
    }
}
