/*
 * Holds a CallbackReceiver reference so an unmarshaled Ice object can be filled in after reading.
 * patch accepts only null or a CallbackReceiver, and reports any other object type through
 * Ex.throwUOE.
 */
package LanmeRa;

import Ice.ObjectHolderBase;

import IceInternal.Ex;

public final class CallbackReceiverHolder extends ObjectHolderBase<CallbackReceiver>
{
    public CallbackReceiverHolder()
    {
    }

    public CallbackReceiverHolder(CallbackReceiver value)
    {
            this.value = value;
    }

    @Override
    public void patch(Ice.Object v)
    {
        if(v == null || v instanceof CallbackReceiver)
        {
            value = (CallbackReceiver)v;
        }
        else
        {
            Ex.throwUOE(type(), v);
        }
    }

    @Override
    public String type()
    {
        return _CallbackReceiverDisp.ice_staticId();
    }
}
