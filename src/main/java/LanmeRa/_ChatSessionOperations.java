/*
 * Servant-side chat session operations, extending Glacier2's session operations.
 */
package LanmeRa;

public interface _ChatSessionOperations extends Glacier2._SessionOperations
{
    void InitCallback(CallbackReceiverPrx proxy, Ice.Current __current);

    void Send(String username, String message, Ice.Current __current);
}
