/*
 * onDenied may get every requested name or only the refused ones.
 */
package permission;

/**
 * The outcome of a runtime permission request.
 */
public interface PermissionCallback {

    void onGranted(String[] permissions);

    void onDenied(String[] permissions);
}
