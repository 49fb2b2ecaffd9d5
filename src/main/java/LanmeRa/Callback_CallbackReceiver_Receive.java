/*
 * Marker base for callbacks of a oneway Receive call, adding nothing.
 */
package LanmeRa;

public abstract class Callback_CallbackReceiver_Receive extends Ice.OnewayCallback
{
}
