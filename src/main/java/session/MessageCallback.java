/*
 * A success value of false means the server did not take the message.
 */
package session;

import app.model.ChatMessage;

/**
 * Result of a sent chat message: the stored message and whether the server took it.
 */
public interface MessageCallback {

    void onResult(ChatMessage message, boolean success);
}
