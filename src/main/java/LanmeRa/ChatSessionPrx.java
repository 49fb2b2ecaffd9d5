/*
 * Declares the client view of a remote chat session. It extends Glacier2.SessionPrx and so also
 * carries that interface's operations. Each operation here has a blocking form, begin_ forms that
 * start it with an optional context map and callback, and an end_ form that completes the started
 * call.
 */
package LanmeRa;

import Ice.Callback;

public interface ChatSessionPrx extends Glacier2.SessionPrx
{
    /**
     * InitCallback hands the session a CallbackReceiverPrx. The argument travels as a proxy
     * reference, not as object state.
     */
    public void InitCallback(CallbackReceiverPrx proxy);
    public void InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx);

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy);
    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx);
    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, Callback __cb);
    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx, Callback __cb);
    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, Callback_ChatSession_InitCallback __cb);
    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx, Callback_ChatSession_InitCallback __cb);

    public void end_InitCallback(Ice.AsyncResult __result);

    /**
     * Send carries two strings, username first and then message, and returns nothing.
     */
    public void Send(String username, String message);
    public void Send(String username, String message, java.util.Map<String, String> __ctx);

    public Ice.AsyncResult begin_Send(String username, String message);
    public Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx);
    public Ice.AsyncResult begin_Send(String username, String message, Callback __cb);
    public Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx, Callback __cb);
    public Ice.AsyncResult begin_Send(String username, String message, Callback_ChatSession_Send __cb);
    public Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx, Callback_ChatSession_Send __cb);

    public void end_Send(Ice.AsyncResult __result);
}
