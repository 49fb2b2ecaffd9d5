/*
 * Declares the client view of a remote CallbackReceiver with one operation, Receive, which takes a
 * string message and returns nothing. Receive has a blocking form, begin_Receive forms that start
 * it and return an Ice.AsyncResult, and end_Receive, which completes a started call.
 */
package LanmeRa;

import Ice.Callback;

public interface CallbackReceiverPrx extends Ice.ObjectPrx
{
    public void Receive(String message);
    public void Receive(String message, java.util.Map<String, String> __ctx);

    public Ice.AsyncResult begin_Receive(String message);
    public Ice.AsyncResult begin_Receive(String message, java.util.Map<String, String> __ctx);
    public Ice.AsyncResult begin_Receive(String message, Callback __cb);
    public Ice.AsyncResult begin_Receive(String message, java.util.Map<String, String> __ctx, Callback __cb);
    public Ice.AsyncResult begin_Receive(String message, Callback_CallbackReceiver_Receive __cb);
    public Ice.AsyncResult begin_Receive(String message, java.util.Map<String, String> __ctx, Callback_CallbackReceiver_Receive __cb);

    public void end_Receive(Ice.AsyncResult __result);
}
