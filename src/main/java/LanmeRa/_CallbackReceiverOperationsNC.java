/*
 * Receive signature without the Ice.Current parameter.
 */
package LanmeRa;

public interface _CallbackReceiverOperationsNC
{
    void Receive(String message);
}
