/*
 * Marker base for callbacks of a oneway InitCallback call, adding nothing.
 */
package LanmeRa;

public abstract class Callback_ChatSession_InitCallback extends Ice.OnewayCallback
{
}
