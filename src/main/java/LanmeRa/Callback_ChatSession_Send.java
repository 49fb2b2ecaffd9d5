/*
 * Marker base for callbacks of a oneway Send call, adding nothing.
 */
package LanmeRa;

public abstract class Callback_ChatSession_Send extends Ice.OnewayCallback
{
}
