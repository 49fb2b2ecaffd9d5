/*
 * Types a CallbackReceiver servant as an Ice.Object with both operation interfaces.
 */
package LanmeRa;

public interface CallbackReceiver
    extends Ice.Object, _CallbackReceiverOperations, _CallbackReceiverOperationsNC
{
    static final long serialVersionUID = 544681308L;
}
