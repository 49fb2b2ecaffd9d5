/*
 * Checks runtime permissions and requests them, optionally after a rationale dialog. A request
 * goes through ask, which adds a headless RequestFragment carrying the callback and the names. The
 * fragment asks the system in onCreate, turns the per-name results into onGranted or onDenied, and
 * then removes itself. Declining the dialog reports all names as denied without asking the system.
 */
package permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions: a check, and a request that first explains itself in a dialog and reports
 * the result to a PermissionCallback through a headless fragment of the activity.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        // Context.checkSelfPermission exists from API level 23, so this needs a device at that
        // level or above.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // An empty list has nothing missing, so it yields true.
        for (String permission : permissions) {
            if (!hasPermission(context, permission))
                return false;
        }
        return true;
    }

    public static void requestPermission(Activity activity, PermissionCallback callback, String[] permissions,
                                         boolean showRationale, PermissionRequest request) {
        requestPermissions(activity, callback, permissions, showRationale, request);
    }

    /**
     * With showRationale the request's message is shown first: its negative button reports the
     * permissions as denied, its positive button asks the system.
     */
    public static void requestPermissions(Context context, final PermissionCallback callback,
                                          final String[] permissions, boolean showRationale, PermissionRequest request) {
        // The context must be an Activity; anything else fails this cast with a
        // ClassCastException.
        final Activity activity = (Activity) context;
        // Without a rationale request, the system is asked directly.
        if (!showRationale || request == null) {
            ask(activity, callback, permissions);
            return;
        }
        // The dialog is not cancelable, so it ends only through one of its two buttons and the
        // callback always hears back from one path.
        new AlertDialog.Builder(activity).setTitle(request.title).setMessage(request.message)
                .setCancelable(false)
                .setNegativeButton(request.negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDenied(permissions);
                    }
                })
                .setPositiveButton(request.positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ask(activity, callback, permissions);
                    }
                }).show();
    }

    private static void ask(Activity activity, PermissionCallback callback, String[] permissions) {
        RequestFragment fragment = new RequestFragment();
        // The fragment gets its data through fields, not arguments, so a fragment that the system
        // re-creates has null permissions and asks for nothing.
        fragment.callback = callback;
        fragment.permissions = permissions;
        FragmentManager fm = activity.getFragmentManager();
        // commitAllowingStateLoss lets the request go through even after the activity has saved
        // its state.
        fm.beginTransaction().add(fragment, "permission").commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {

        PermissionCallback callback;
        String[] permissions;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions != null)
                requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            List<String> denied = new ArrayList<String>();
            // results and names are parallel arrays; each entry that is not granted adds its name
            // to denied.
            for (int i = 0; i < results.length; i++) {
                if (results[i] != PackageManager.PERMISSION_GRANTED)
                    denied.add(names[i]);
            }
            if (callback != null) {
                if (denied.isEmpty())
                    callback.onGranted(names);
                else
                    callback.onDenied(denied.toArray(new String[0]));
            }
            // The fragment removes itself, so the next ask starts with a fresh one.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    public static class PermissionRequest {

        public final String title;
        public final String message;
        public final String negativeText;
        public final String positiveText;

        public PermissionRequest(String title, String message, String negativeText, String positiveText) {
            this.title = title;
            this.message = message;
            this.negativeText = negativeText;
            this.positiveText = positiveText;
        }
    }
}
