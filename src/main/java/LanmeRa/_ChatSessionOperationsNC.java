/*
 * Chat session operations without Ice.Current, extending Glacier2's NC form.
 */
package LanmeRa;

public interface _ChatSessionOperationsNC extends Glacier2._SessionOperationsNC
{
    void InitCallback(CallbackReceiverPrx proxy);

    void Send(String username, String message);
}
