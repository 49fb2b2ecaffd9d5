/*
 * Reports a received message string, a failed session refresh, or a closed connection.
 */
package session;

/**
 * Events of a chat session; MsService is the listener.
 */
public interface ChatListener {

    void onReceive(String message);

    void onError();

    void onDisconnect();
}
