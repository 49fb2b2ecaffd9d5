/*
 * Implements ChatSessionPrx on Ice's ObjectPrxHelperBase for three operations: InitCallback and
 * Send from this interface, and destroy from Glacier2.Session. The public overloads of each
 * operation end up in one private begin_ method, which builds an OutgoingAsync, marshals the
 * arguments and invokes it. The blocking forms call that method with the synchronous flag set and
 * wait at once in the matching end_ method. Static casts convert a generic Ice.ObjectPrx, either
 * checked by a remote ice_isA or unchecked, and __write and __read move such proxies through a
 * BasicStream.
 */
package LanmeRa;

public final class ChatSessionPrxHelper extends Ice.ObjectPrxHelperBase implements ChatSessionPrx
{
    /**
     * Operation names sent on the wire and passed to __end. Each must equal the name the server
     * dispatches on, or the call fails to match.
     */
    private static final String __InitCallback_name = "InitCallback";
    private static final String __Send_name = "Send";
    private static final String __destroy_name = "destroy";

    /**
     * No context map is given, so explicitCtx is false. The overload below sets it to true even if
     * the map it is given is null.
     */
    public void InitCallback(CallbackReceiverPrx proxy)
    {
        InitCallback(proxy, null, false);
    }

    public void InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx)
    {
        InitCallback(proxy, __ctx, true);
    }

    /**
     * Blocking form: begins the call with synchronous set and no callback, then end_InitCallback
     * waits on the result and rethrows any failure stored in it.
     */
    private void InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx, boolean __explicitCtx)
    {
        end_InitCallback(begin_InitCallback(proxy, __ctx, __explicitCtx, true, null));
    }

    /**
     * The six begin_InitCallback overloads vary only in whether a context map is given and which
     * kind of callback is given. Each passes false for the synchronous flag and returns without
     * waiting.
     */
    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy)
    {
        return begin_InitCallback(proxy, null, false, false, null);
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx)
    {
        return begin_InitCallback(proxy, __ctx, true, false, null);
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, Ice.Callback __cb)
    {
        return begin_InitCallback(proxy, null, false, false, __cb);
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx, Ice.Callback __cb)
    {
        return begin_InitCallback(proxy, __ctx, true, false, __cb);
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, Callback_ChatSession_InitCallback __cb)
    {
        return begin_InitCallback(proxy, null, false, false, __cb);
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx, Callback_ChatSession_InitCallback __cb)
    {
        return begin_InitCallback(proxy, __ctx, true, false, __cb);
    }

    /**
     * Common InitCallback path. prepare must come before startWriteParams, and invoke may only
     * follow endWriteParams, which closes the parameter block.
     */
    private Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx, boolean __explicitCtx, boolean __synchronous, IceInternal.CallbackBase __cb)
    {
        IceInternal.OutgoingAsync __result = new IceInternal.OutgoingAsync(this, __InitCallback_name, __cb);
        try
        {
            __result.prepare(__InitCallback_name, Ice.OperationMode.Normal, __ctx, __explicitCtx, __synchronous);
            IceInternal.BasicStream __os = __result.startWriteParams(Ice.FormatType.DefaultFormat);
            // The receiver is written as a proxy reference through
            // CallbackReceiverPrxHelper.__write. A null proxy read back by __read on the other
            // side becomes null.
            CallbackReceiverPrxHelper.__write(__os, proxy);
            __result.endWriteParams();
            __result.invoke();
        }
        catch(Ice.Exception __ex)
        {
            // Failures during prepare, marshaling or invoke are kept in the result, so
            // begin_InitCallback does not throw an Ice.Exception itself. The failure appears at
            // end_InitCallback or in the callback.
            __result.abort(__ex);
        }
        return __result;
    }

    /**
     * Completes a started InitCallback. The operation returns void, so no reply values are read.
     */
    public void end_InitCallback(Ice.AsyncResult __iresult)
    {
        __end(__iresult, __InitCallback_name);
    }

    /**
     * Same context convention as InitCallback: giving no map means explicitCtx is false, and
     * giving a map means true.
     */
    public void Send(String username, String message)
    {
        Send(username, message, null, false);
    }

    public void Send(String username, String message, java.util.Map<String, String> __ctx)
    {
        Send(username, message, __ctx, true);
    }

    /**
     * Blocking Send: begins with synchronous set, then waits in end_Send, which rethrows any
     * stored failure.
     */
    private void Send(String username, String message, java.util.Map<String, String> __ctx, boolean __explicitCtx)
    {
        end_Send(begin_Send(username, message, __ctx, __explicitCtx, true, null));
    }

    /**
     * The begin_Send overloads differ only in their context and callback arguments. Each returns
     * at once with the pending result.
     */
    public Ice.AsyncResult begin_Send(String username, String message)
    {
        return begin_Send(username, message, null, false, false, null);
    }

    public Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx)
    {
        return begin_Send(username, message, __ctx, true, false, null);
    }

    public Ice.AsyncResult begin_Send(String username, String message, Ice.Callback __cb)
    {
        return begin_Send(username, message, null, false, false, __cb);
    }

    public Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx, Ice.Callback __cb)
    {
        return begin_Send(username, message, __ctx, true, false, __cb);
    }

    public Ice.AsyncResult begin_Send(String username, String message, Callback_ChatSession_Send __cb)
    {
        return begin_Send(username, message, null, false, false, __cb);
    }

    public Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx, Callback_ChatSession_Send __cb)
    {
        return begin_Send(username, message, __ctx, true, false, __cb);
    }

    /**
     * Arguments go out positionally, username first and then message. For example, Send("u1",
     * "hello") writes "u1" and then "hello", and swapping the two writes would swap the values the
     * reader sees.
     */
    private Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx, boolean __explicitCtx, boolean __synchronous, IceInternal.CallbackBase __cb)
    {
        IceInternal.OutgoingAsync __result = new IceInternal.OutgoingAsync(this, __Send_name, __cb);
        try
        {
            __result.prepare(__Send_name, Ice.OperationMode.Normal, __ctx, __explicitCtx, __synchronous);
            IceInternal.BasicStream __os = __result.startWriteParams(Ice.FormatType.DefaultFormat);
            __os.writeString(username);
            __os.writeString(message);
            __result.endWriteParams();
            __result.invoke();
        }
        catch(Ice.Exception __ex)
        {
            // As with InitCallback, the exception is stored in the result and surfaces at end_Send
            // or in the callback.
            __result.abort(__ex);
        }
        return __result;
    }

    /**
     * Completes a started Send; there is no return value to read.
     */
    public void end_Send(Ice.AsyncResult __iresult)
    {
        __end(__iresult, __Send_name);
    }

    /**
     * destroy comes from Glacier2.Session and follows the same blocking pattern, with no
     * arguments.
     */
    public void destroy()
    {
        destroy(null, false);
    }

    public void destroy(java.util.Map<String, String> __ctx)
    {
        destroy(__ctx, true);
    }

    private void destroy(java.util.Map<String, String> __ctx, boolean __explicitCtx)
    {
        end_destroy(begin_destroy(__ctx, __explicitCtx, true, null));
    }

    public Ice.AsyncResult begin_destroy()
    {
        return begin_destroy(null, false, false, null);
    }

    public Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx)
    {
        return begin_destroy(__ctx, true, false, null);
    }

    public Ice.AsyncResult begin_destroy(Ice.Callback __cb)
    {
        return begin_destroy(null, false, false, __cb);
    }

    public Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx, Ice.Callback __cb)
    {
        return begin_destroy(__ctx, true, false, __cb);
    }

    public Ice.AsyncResult begin_destroy(Glacier2.Callback_Session_destroy __cb)
    {
        return begin_destroy(null, false, false, __cb);
    }

    public Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx, Glacier2.Callback_Session_destroy __cb)
    {
        return begin_destroy(__ctx, true, false, __cb);
    }

    /**
     * Functional overloads take separate response and exception callbacks and an optional sent
     * callback. The forms without a sent callback pass null for it.
     */
    public Ice.AsyncResult begin_destroy(IceInternal.Functional_VoidCallback __responseCb, IceInternal.Functional_GenericCallback1<Ice.Exception> __exceptionCb)
    {
        return begin_destroy(null, false, false, __responseCb, __exceptionCb, null);
    }

    public Ice.AsyncResult begin_destroy(IceInternal.Functional_VoidCallback __responseCb, IceInternal.Functional_GenericCallback1<Ice.Exception> __exceptionCb, IceInternal.Functional_BoolCallback __sentCb)
    {
        return begin_destroy(null, false, false, __responseCb, __exceptionCb, __sentCb);
    }

    public Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx, IceInternal.Functional_VoidCallback __responseCb, IceInternal.Functional_GenericCallback1<Ice.Exception> __exceptionCb)
    {
        return begin_destroy(__ctx, true, false, __responseCb, __exceptionCb, null);
    }

    public Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx, IceInternal.Functional_VoidCallback __responseCb, IceInternal.Functional_GenericCallback1<Ice.Exception> __exceptionCb, IceInternal.Functional_BoolCallback __sentCb)
    {
        return begin_destroy(__ctx, true, false, __responseCb, __exceptionCb, __sentCb);
    }

    /**
     * Bundles the three functional callbacks into one Functional_OnewayCallback so they share the
     * CallbackBase path below.
     */
    private Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx, boolean __explicitCtx, boolean __synchronous, IceInternal.Functional_VoidCallback __responseCb, IceInternal.Functional_GenericCallback1<Ice.Exception> __exceptionCb, IceInternal.Functional_BoolCallback __sentCb)
    {
        return begin_destroy(__ctx, __explicitCtx, __synchronous, new IceInternal.Functional_OnewayCallback(__responseCb, __exceptionCb, __sentCb));
    }

    private Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx, boolean __explicitCtx, boolean __synchronous, IceInternal.CallbackBase __cb)
    {
        IceInternal.OutgoingAsync __result = new IceInternal.OutgoingAsync(this, __destroy_name, __cb);
        try
        {
            __result.prepare(__destroy_name, Ice.OperationMode.Normal, __ctx, __explicitCtx, __synchronous);
            // destroy has no in-parameters, so an empty parameter block is written in place of a
            // startWriteParams and endWriteParams pair.
            __result.writeEmptyParams();
            __result.invoke();
        }
        catch(Ice.Exception __ex)
        {
            __result.abort(__ex);
        }
        return __result;
    }

    /**
     * Completes a started destroy; no reply values are read.
     */
    public void end_destroy(Ice.AsyncResult __iresult)
    {
        __end(__iresult, __destroy_name);
    }

    /**
     * Type ids answered by this proxy type, most derived first. ice_staticId returns
     * "::LanmeRa::ChatSession". The list also names "::Glacier2::Session" because ChatSessionPrx
     * extends Glacier2.SessionPrx.
     */
    public static final String[] __ids =
    {
        "::LanmeRa::ChatSession",
        "::Glacier2::Session",
        "::Ice::Object"
    };

    public static String ice_staticId()
    {
        return __ids[0];
    }

    /**
     * Returns null for a null proxy and returns the same object if it already is a ChatSessionPrx.
     * Otherwise it sends a remote ice_isA("::LanmeRa::ChatSession"). For example, a plain
     * Ice.ObjectPrx fails the instanceof test, so the remote answer decides: true yields a new
     * helper copying that proxy, and false yields null.
     */
    public static ChatSessionPrx checkedCast(Ice.ObjectPrx __obj)
    {
        ChatSessionPrx __d = null;
        if(__obj != null)
        {
            if(__obj instanceof ChatSessionPrx)
            {
                __d = (ChatSessionPrx)__obj;
            }
            else if(__obj.ice_isA(ice_staticId()))
            {
                ChatSessionPrxHelper __h = new ChatSessionPrxHelper();
                __h.__copyFrom(__obj);
                __d = __h;
            }
        }
        return __d;
    }

    /**
     * Same as the cast above, except that the given context accompanies the ice_isA request.
     */
    public static ChatSessionPrx checkedCast(Ice.ObjectPrx __obj, java.util.Map<String, String> __ctx)
    {
        ChatSessionPrx __d = null;
        if(__obj != null)
        {
            if(__obj instanceof ChatSessionPrx)
            {
                __d = (ChatSessionPrx)__obj;
            }
            else if(__obj.ice_isA(ice_staticId(), __ctx))
            {
                ChatSessionPrxHelper __h = new ChatSessionPrxHelper();
                __h.__copyFrom(__obj);
                __d = __h;
            }
        }
        return __d;
    }

    /**
     * Facet form: the proxy is always retargeted with ice_facet first, so there is no instanceof
     * shortcut and ice_isA is asked of the facet.
     */
    public static ChatSessionPrx checkedCast(Ice.ObjectPrx __obj, String __facet)
    {
        ChatSessionPrx __d = null;
        if(__obj != null)
        {
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            try
            {
                if(__bb.ice_isA(ice_staticId()))
                {
                    ChatSessionPrxHelper __h = new ChatSessionPrxHelper();
                    __h.__copyFrom(__bb);
                    __d = __h;
                }
            }
            catch(Ice.FacetNotExistException __ex)
            {
            }
        }
        // A FacetNotExistException from ice_isA is swallowed above, so a missing facet gives null
        // just as a type mismatch does. Other exceptions propagate to the caller.
        return __d;
    }

    public static ChatSessionPrx checkedCast(Ice.ObjectPrx __obj, String __facet, java.util.Map<String, String> __ctx)
    {
        ChatSessionPrx __d = null;
        if(__obj != null)
        {
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            try
            {
                if(__bb.ice_isA(ice_staticId(), __ctx))
                {
                    ChatSessionPrxHelper __h = new ChatSessionPrxHelper();
                    __h.__copyFrom(__bb);
                    __d = __h;
                }
            }
            catch(Ice.FacetNotExistException __ex)
            {
            }
        }
        return __d;
    }

    /**
     * Makes no remote call: any non-null proxy is wrapped as a ChatSessionPrx unchecked. A wrong
     * target type only shows when an operation is invoked.
     */
    public static ChatSessionPrx uncheckedCast(Ice.ObjectPrx __obj)
    {
        ChatSessionPrx __d = null;
        if(__obj != null)
        {
            if(__obj instanceof ChatSessionPrx)
            {
                __d = (ChatSessionPrx)__obj;
            }
            else
            {
                ChatSessionPrxHelper __h = new ChatSessionPrxHelper();
                __h.__copyFrom(__obj);
                __d = __h;
            }
        }
        return __d;
    }

    /**
     * Unchecked facet form; for any non-null input it wraps the faceted proxy in a new helper.
     */
    public static ChatSessionPrx uncheckedCast(Ice.ObjectPrx __obj, String __facet)
    {
        ChatSessionPrx __d = null;
        if(__obj != null)
        {
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            ChatSessionPrxHelper __h = new ChatSessionPrxHelper();
            __h.__copyFrom(__bb);
            __d = __h;
        }
        return __d;
    }

    /**
     * Writes the session proxy as a reference; __read maps a null proxy back to null.
     */
    public static void __write(IceInternal.BasicStream __os, ChatSessionPrx v)
    {
        __os.writeProxy(v);
    }

    /**
     * A null proxy read from the stream yields null. Otherwise the proxy is copied into a new
     * typed helper without checking its remote type.
     */
    public static ChatSessionPrx __read(IceInternal.BasicStream __is)
    {
        Ice.ObjectPrx proxy = __is.readProxy();
        if(proxy != null)
        {
            ChatSessionPrxHelper result = new ChatSessionPrxHelper();
            result.__copyFrom(proxy);
            return result;
        }
        return null;
    }

    public static final long serialVersionUID = 0L;
}
