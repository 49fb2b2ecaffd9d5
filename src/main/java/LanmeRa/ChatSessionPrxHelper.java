package LanmeRa;

/**
 * Proxy implementation for ChatSession, including destroy from Glacier2.Session; within this class
 * new instances come only from the casts and __read.
 */
public final class ChatSessionPrxHelper extends Ice.ObjectPrxHelperBase implements ChatSessionPrx
{
    /**
     * Each constant names its request, its observer and its end_ check, so those must stay in
     * step.
     */
    private static final String __InitCallback_name = "InitCallback";
    private static final String __Send_name = "Send";
    private static final String __destroy_name = "destroy";

    public void InitCallback(CallbackReceiverPrx proxy)
    {
        // false marks that no context was given, so the proxy's default context applies.
        InitCallback(proxy, null, false);
    }

    public void InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx)
    {
        InitCallback(proxy, __ctx, true);
    }

    private void InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx, boolean __explicitCtx)
    {
        // An explicitly passed null map is sent as the empty context instead of falling back to
        // the default.
        if(__explicitCtx && __ctx == null)
        {
            __ctx = _emptyContext;
        }
        Ice.Instrumentation.InvocationObserver __observer = IceInternal.ObserverHelper.get(this, __InitCallback_name, __ctx);
        try
        {
            // Retry count carried across attempts; only __handleException advances it.
            int __cnt = 0;
            // The loop ends only by a successful return or by an exception thrown from a handler.
            while(true)
            {
                // Reset on each pass so the handlers see null when no delegate was obtained.
                Ice._ObjectDel __delBase = null;
                try
                {
                    __delBase = __getDelegate(false);
                    _ChatSessionDel __del = (_ChatSessionDel)__delBase;
                    __del.InitCallback(proxy, __ctx, __observer);
                    return;
                }
                catch(IceInternal.LocalExceptionWrapper __ex)
                {
                    // This handler leaves the retry count unchanged.
                    __handleExceptionWrapper(__delBase, __ex, __observer);
                }
                catch(Ice.LocalException __ex)
                {
                    __cnt = __handleException(__delBase, __ex, null, __cnt, __observer);
                }
            }
        }
        finally
        {
            // The observer may be null, and it must be detached on every exit, including failures.
            if(__observer != null)
            {
                __observer.detach();
            }
        }
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy)
    {
        return begin_InitCallback(proxy, null, false, null);
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx)
    {
        return begin_InitCallback(proxy, __ctx, true, null);
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, Ice.Callback __cb)
    {
        return begin_InitCallback(proxy, null, false, __cb);
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx, Ice.Callback __cb)
    {
        return begin_InitCallback(proxy, __ctx, true, __cb);
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, Callback_ChatSession_InitCallback __cb)
    {
        return begin_InitCallback(proxy, null, false, __cb);
    }

    public Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx, Callback_ChatSession_InitCallback __cb)
    {
        return begin_InitCallback(proxy, __ctx, true, __cb);
    }

    private Ice.AsyncResult begin_InitCallback(CallbackReceiverPrx proxy, java.util.Map<String, String> __ctx, boolean __explicitCtx, IceInternal.CallbackBase __cb)
    {
        // Created before the try so marshalling failures can be stored in it.
        IceInternal.OutgoingAsync __result = new IceInternal.OutgoingAsync(this, __InitCallback_name, __cb);
        try
        {
            __result.__prepare(__InitCallback_name, Ice.OperationMode.Normal, __ctx, __explicitCtx);
            IceInternal.BasicStream __os = __result.__startWriteParams(Ice.FormatType.DefaultFormat);
            // The receiver proxy goes through the CallbackReceiver helper, the same path __read
            // reverses.
            CallbackReceiverPrxHelper.__write(__os, proxy);
            __result.__endWriteParams();
            __result.__send(true);
        }
        catch(Ice.LocalException __ex)
        {
            // Local failures are not thrown from begin_InitCallback; they surface through the
            // returned result.
            __result.__exceptionAsync(__ex);
        }
        return __result;
    }

    public void end_InitCallback(Ice.AsyncResult __iresult)
    {
        __end(__iresult, __InitCallback_name);
    }

    public void Send(String username, String message)
    {
        Send(username, message, null, false);
    }

    public void Send(String username, String message, java.util.Map<String, String> __ctx)
    {
        Send(username, message, __ctx, true);
    }

    private void Send(String username, String message, java.util.Map<String, String> __ctx, boolean __explicitCtx)
    {
        // Same rule as InitCallback: an explicit null map becomes the empty context.
        if(__explicitCtx && __ctx == null)
        {
            __ctx = _emptyContext;
        }
        Ice.Instrumentation.InvocationObserver __observer = IceInternal.ObserverHelper.get(this, __Send_name, __ctx);
        try
        {
            // Same retry scheme as InitCallback; the count only changes in __handleException.
            int __cnt = 0;
            while(true)
            {
                Ice._ObjectDel __delBase = null;
                try
                {
                    __delBase = __getDelegate(false);
                    _ChatSessionDel __del = (_ChatSessionDel)__delBase;
                    __del.Send(username, message, __ctx, __observer);
                    return;
                }
                catch(IceInternal.LocalExceptionWrapper __ex)
                {
                    __handleExceptionWrapper(__delBase, __ex, __observer);
                }
                catch(Ice.LocalException __ex)
                {
                    __cnt = __handleException(__delBase, __ex, null, __cnt, __observer);
                }
            }
        }
        finally
        {
            // Detached on both success and failure, whenever an observer was obtained.
            if(__observer != null)
            {
                __observer.detach();
            }
        }
    }

    public Ice.AsyncResult begin_Send(String username, String message)
    {
        return begin_Send(username, message, null, false, null);
    }

    public Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx)
    {
        return begin_Send(username, message, __ctx, true, null);
    }

    public Ice.AsyncResult begin_Send(String username, String message, Ice.Callback __cb)
    {
        return begin_Send(username, message, null, false, __cb);
    }

    public Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx, Ice.Callback __cb)
    {
        return begin_Send(username, message, __ctx, true, __cb);
    }

    public Ice.AsyncResult begin_Send(String username, String message, Callback_ChatSession_Send __cb)
    {
        return begin_Send(username, message, null, false, __cb);
    }

    public Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx, Callback_ChatSession_Send __cb)
    {
        return begin_Send(username, message, __ctx, true, __cb);
    }

    private Ice.AsyncResult begin_Send(String username, String message, java.util.Map<String, String> __ctx, boolean __explicitCtx, IceInternal.CallbackBase __cb)
    {
        IceInternal.OutgoingAsync __result = new IceInternal.OutgoingAsync(this, __Send_name, __cb);
        try
        {
            __result.__prepare(__Send_name, Ice.OperationMode.Normal, __ctx, __explicitCtx);
            IceInternal.BasicStream __os = __result.__startWriteParams(Ice.FormatType.DefaultFormat);
            // username is written before message; this order is part of the call's wire format.
            __os.writeString(username);
            __os.writeString(message);
            __result.__endWriteParams();
            __result.__send(true);
        }
        catch(Ice.LocalException __ex)
        {
            // Marshalling failures are reported through the result, not thrown here.
            __result.__exceptionAsync(__ex);
        }
        return __result;
    }

    public void end_Send(Ice.AsyncResult __iresult)
    {
        __end(__iresult, __Send_name);
    }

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
        // An explicit null map becomes the empty context, as in the other operations.
        if(__explicitCtx && __ctx == null)
        {
            __ctx = _emptyContext;
        }
        Ice.Instrumentation.InvocationObserver __observer = IceInternal.ObserverHelper.get(this, __destroy_name, __ctx);
        try
        {
            // Same retry scheme; only a return or a thrown exception leaves the loop.
            int __cnt = 0;
            while(true)
            {
                Ice._ObjectDel __delBase = null;
                try
                {
                    __delBase = __getDelegate(false);
                    _ChatSessionDel __del = (_ChatSessionDel)__delBase;
                    __del.destroy(__ctx, __observer);
                    return;
                }
                catch(IceInternal.LocalExceptionWrapper __ex)
                {
                    __handleExceptionWrapper(__delBase, __ex, __observer);
                }
                catch(Ice.LocalException __ex)
                {
                    __cnt = __handleException(__delBase, __ex, null, __cnt, __observer);
                }
            }
        }
        finally
        {
            // Detached on every exit path, whenever an observer was obtained.
            if(__observer != null)
            {
                __observer.detach();
            }
        }
    }

    public Ice.AsyncResult begin_destroy()
    {
        return begin_destroy(null, false, null);
    }

    public Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx)
    {
        return begin_destroy(__ctx, true, null);
    }

    public Ice.AsyncResult begin_destroy(Ice.Callback __cb)
    {
        return begin_destroy(null, false, __cb);
    }

    public Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx, Ice.Callback __cb)
    {
        return begin_destroy(__ctx, true, __cb);
    }

    /**
     * Uses the Glacier2 callback type, since destroy is declared on Glacier2.Session.
     */
    public Ice.AsyncResult begin_destroy(Glacier2.Callback_Session_destroy __cb)
    {
        return begin_destroy(null, false, __cb);
    }

    public Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx, Glacier2.Callback_Session_destroy __cb)
    {
        return begin_destroy(__ctx, true, __cb);
    }

    private Ice.AsyncResult begin_destroy(java.util.Map<String, String> __ctx, boolean __explicitCtx, IceInternal.CallbackBase __cb)
    {
        IceInternal.OutgoingAsync __result = new IceInternal.OutgoingAsync(this, __destroy_name, __cb);
        try
        {
            __result.__prepare(__destroy_name, Ice.OperationMode.Normal, __ctx, __explicitCtx);
            // destroy takes no parameters, so an empty parameter block is written.
            __result.__writeEmptyParams();
            __result.__send(true);
        }
        catch(Ice.LocalException __ex)
        {
            // Failures surface through the result, not from begin_destroy.
            __result.__exceptionAsync(__ex);
        }
        return __result;
    }

    public void end_destroy(Ice.AsyncResult __iresult)
    {
        __end(__iresult, __destroy_name);
    }

    public Ice._ObjectDelD __createDelegateD()
    {
        return new _ChatSessionDelD();
    }

    public Ice._ObjectDelM __createDelegateM()
    {
        return new _ChatSessionDelM();
    }

    /**
     * Own id first, then the Glacier2 session id, then Ice::Object; ice_staticId reads index 0.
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
     * Null in gives null out. An instanceof match skips the remote call; otherwise ice_isA asks
     * the target, returns null if the type is unsupported, and lets other failures propagate.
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
     * Always asks the target, since the facet can address a different object; a missing facet
     * yields null.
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
     * No remote check: a proxy to an object of another type is accepted here without error.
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

    public static ChatSessionPrx uncheckedCast(Ice.ObjectPrx __obj, String __facet)
    {
        ChatSessionPrx __d = null;
        if(__obj != null)
        {
            // Always builds a new proxy, because ice_facet may address a different object.
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            ChatSessionPrxHelper __h = new ChatSessionPrxHelper();
            __h.__copyFrom(__bb);
            __d = __h;
        }
        return __d;
    }

    public static void __write(IceInternal.BasicStream __os, ChatSessionPrx v)
    {
        __os.writeProxy(v);
    }

    /**
     * A null proxy on the stream becomes null rather than a helper.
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
