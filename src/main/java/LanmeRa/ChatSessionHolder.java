/*
 * Holds a ChatSession reference so an unmarshaled Ice object can be filled in later. patch accepts
 * only null or a ChatSession, and reports any other object type through Ex.throwUOE.
 */
package LanmeRa;

import Ice.ObjectHolderBase;

import IceInternal.Ex;

public final class ChatSessionHolder extends ObjectHolderBase<ChatSession>
{
    public ChatSessionHolder()
    {
    }

    public ChatSessionHolder(ChatSession value)
    {
            this.value = value;
    }

    @Override
    public void patch(Ice.Object v)
    {
        if(v == null || v instanceof ChatSession)
        {
            value = (ChatSession)v;
        }
        else
        {
            Ex.throwUOE(type(), v);
        }
    }

    @Override
    public String type()
    {
        return _ChatSessionDisp.ice_staticId();
    }
}
