/*
 * Servant-side Receive signature, carrying the request's Ice.Current.
 */
package LanmeRa;

public interface _CallbackReceiverOperations
{
    void Receive(String message, Ice.Current __current);
}
