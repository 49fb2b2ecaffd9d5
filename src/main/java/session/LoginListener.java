/*
 * Declares four login-stage callbacks: error, in progress, logged in and connection confirmed.
 */
package session;

public interface LoginListener {

    void onLoginError();

    void onLoginInProgress();

    void onLogin();

    void onConnectConfirm();
}
