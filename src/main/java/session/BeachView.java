/*
 * Declares one callback that hands each received message over as a ChatRecord.
 */
package session;

import app.model.ChatRecord;

/**
 * A screen that MsService tells about every received message (on the main thread).
 */
public interface BeachView {

    void onMessage(ChatRecord record);
}
