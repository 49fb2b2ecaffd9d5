/*
 * Implements the CallbackReceiverPrx client proxy on Ice's ObjectPrxHelperBase. Every Receive
 * overload ends up in one private begin_Receive, which builds an OutgoingAsync, marshals the
 * message string and invokes it. The blocking Receive calls that method with the synchronous flag
 * set and then waits at once in end_Receive. Static cast helpers turn a generic Ice.ObjectPrx into
 * this type, either checking the remote type id with ice_isA or not checking it. __write and
 * __read carry such proxies through a BasicStream.
 */
package LanmeRa;

public final class CallbackReceiverPrxHelper extends Ice.ObjectPrxHelperBase implements CallbackReceiverPrx
{
    /**
     * Operation name sent with each request and passed to __end. It must equal the name the server
     * dispatches on.
     */
    private static final String __Receive_name = "Receive";

    /**
     * Passes no context map and false for explicitCtx. The overload below passes true even when
     * the map it is given is null, so the two cases stay distinct.
     */
    public void Receive(String message)
    {
        Receive(message, null, false);
    }

    public void Receive(String message, java.util.Map<String, String> __ctx)
    {
        Receive(message, __ctx, true);
    }

    /**
     * Blocking form: starts the call with the synchronous flag set and no callback, then passes
     * the result straight to end_Receive, which waits for completion and rethrows any failure
     * stored in it.
     */
    private void Receive(String message, java.util.Map<String, String> __ctx, boolean __explicitCtx)
    {
        end_Receive(begin_Receive(message, __ctx, __explicitCtx, true, null));
    }

    /**
     * The six begin_Receive overloads differ only in whether a context map is given and which kind
     * of callback is given. Each passes false for the synchronous flag and returns without
     * waiting.
     */
    public Ice.AsyncResult begin_Receive(String message)
    {
        return begin_Receive(message, null, false, false, null);
    }

    public Ice.AsyncResult begin_Receive(String message, java.util.Map<String, String> __ctx)
    {
        return begin_Receive(message, __ctx, true, false, null);
    }

    public Ice.AsyncResult begin_Receive(String message, Ice.Callback __cb)
    {
        return begin_Receive(message, null, false, false, __cb);
    }

    public Ice.AsyncResult begin_Receive(String message, java.util.Map<String, String> __ctx, Ice.Callback __cb)
    {
        return begin_Receive(message, __ctx, true, false, __cb);
    }

    public Ice.AsyncResult begin_Receive(String message, Callback_CallbackReceiver_Receive __cb)
    {
        return begin_Receive(message, null, false, false, __cb);
    }

    public Ice.AsyncResult begin_Receive(String message, java.util.Map<String, String> __ctx, Callback_CallbackReceiver_Receive __cb)
    {
        return begin_Receive(message, __ctx, true, false, __cb);
    }

    /**
     * Shared path for every Receive call. The steps must stay in this order: prepare sets the
     * operation name, mode and context; startWriteParams opens the parameter block; the message is
     * written; endWriteParams closes the block; only then is the request invoked.
     */
    private Ice.AsyncResult begin_Receive(String message, java.util.Map<String, String> __ctx, boolean __explicitCtx, boolean __synchronous, IceInternal.CallbackBase __cb)
    {
        IceInternal.OutgoingAsync __result = new IceInternal.OutgoingAsync(this, __Receive_name, __cb);
        try
        {
            __result.prepare(__Receive_name, Ice.OperationMode.Normal, __ctx, __explicitCtx, __synchronous);
            IceInternal.BasicStream __os = __result.startWriteParams(Ice.FormatType.DefaultFormat);
            // Parameters go out positionally, so this write order must match the order in which
            // the dispatching side reads them.
            __os.writeString(message);
            __result.endWriteParams();
            __result.invoke();
        }
        catch(Ice.Exception __ex)
        {
            // An Ice.Exception raised while preparing, marshaling or sending is stored in the
            // result rather than thrown. It then surfaces from end_Receive or through the
            // callback, not from begin_Receive.
            __result.abort(__ex);
        }
        return __result;
    }

    /**
     * Completes a started call, passing the operation name along with the result. Receive returns
     * void, so no reply values are read here.
     */
    public void end_Receive(Ice.AsyncResult __iresult)
    {
        __end(__iresult, __Receive_name);
    }

    /**
     * Type ids this proxy type answers to, most derived first. ice_staticId returns entry 0,
     * "::LanmeRa::CallbackReceiver", and the checked casts ask ice_isA about that id.
     */
    public static final String[] __ids =
    {
        "::LanmeRa::CallbackReceiver",
        "::Ice::Object"
    };

    public static String ice_staticId()
    {
        return __ids[0];
    }

    /**
     * Returns null for a null proxy and returns the same object when it already implements this
     * interface. Otherwise it sends a remote ice_isA request: true yields a new helper copying the
     * proxy's settings, and false yields null.
     */
    public static CallbackReceiverPrx checkedCast(Ice.ObjectPrx __obj)
    {
        CallbackReceiverPrx __d = null;
        if(__obj != null)
        {
            if(__obj instanceof CallbackReceiverPrx)
            {
                __d = (CallbackReceiverPrx)__obj;
            }
            else if(__obj.ice_isA(ice_staticId()))
            {
                CallbackReceiverPrxHelper __h = new CallbackReceiverPrxHelper();
                __h.__copyFrom(__obj);
                __d = __h;
            }
        }
        return __d;
    }

    /**
     * Same as the cast above, except that the given context is sent with the ice_isA request.
     */
    public static CallbackReceiverPrx checkedCast(Ice.ObjectPrx __obj, java.util.Map<String, String> __ctx)
    {
        CallbackReceiverPrx __d = null;
        if(__obj != null)
        {
            if(__obj instanceof CallbackReceiverPrx)
            {
                __d = (CallbackReceiverPrx)__obj;
            }
            else if(__obj.ice_isA(ice_staticId(), __ctx))
            {
                CallbackReceiverPrxHelper __h = new CallbackReceiverPrxHelper();
                __h.__copyFrom(__obj);
                __d = __h;
            }
        }
        return __d;
    }

    /**
     * Facet form: the proxy is always retargeted with ice_facet first, so the instanceof shortcut
     * is skipped and ice_isA is asked of the facet.
     */
    public static CallbackReceiverPrx checkedCast(Ice.ObjectPrx __obj, String __facet)
    {
        CallbackReceiverPrx __d = null;
        if(__obj != null)
        {
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            try
            {
                if(__bb.ice_isA(ice_staticId()))
                {
                    CallbackReceiverPrxHelper __h = new CallbackReceiverPrxHelper();
                    __h.__copyFrom(__bb);
                    __d = __h;
                }
            }
            catch(Ice.FacetNotExistException __ex)
            {
            }
        }
        // A FacetNotExistException from ice_isA is swallowed above, so a missing facet yields null
        // just as a type mismatch does. Other exceptions still propagate to the caller.
        return __d;
    }

    public static CallbackReceiverPrx checkedCast(Ice.ObjectPrx __obj, String __facet, java.util.Map<String, String> __ctx)
    {
        CallbackReceiverPrx __d = null;
        if(__obj != null)
        {
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            try
            {
                if(__bb.ice_isA(ice_staticId(), __ctx))
                {
                    CallbackReceiverPrxHelper __h = new CallbackReceiverPrxHelper();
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
     * Makes no remote call: any non-null proxy is wrapped as a CallbackReceiverPrx without a type
     * check. A wrong target type therefore only shows when an operation is invoked.
     */
    public static CallbackReceiverPrx uncheckedCast(Ice.ObjectPrx __obj)
    {
        CallbackReceiverPrx __d = null;
        if(__obj != null)
        {
            if(__obj instanceof CallbackReceiverPrx)
            {
                __d = (CallbackReceiverPrx)__obj;
            }
            else
            {
                CallbackReceiverPrxHelper __h = new CallbackReceiverPrxHelper();
                __h.__copyFrom(__obj);
                __d = __h;
            }
        }
        return __d;
    }

    /**
     * Facet form of the unchecked cast; for any non-null input it builds a new helper around the
     * faceted proxy.
     */
    public static CallbackReceiverPrx uncheckedCast(Ice.ObjectPrx __obj, String __facet)
    {
        CallbackReceiverPrx __d = null;
        if(__obj != null)
        {
            Ice.ObjectPrx __bb = __obj.ice_facet(__facet);
            CallbackReceiverPrxHelper __h = new CallbackReceiverPrxHelper();
            __h.__copyFrom(__bb);
            __d = __h;
        }
        return __d;
    }

    /**
     * Writes the proxy as a reference. __read turns a null proxy on the stream back into null.
     */
    public static void __write(IceInternal.BasicStream __os, CallbackReceiverPrx v)
    {
        __os.writeProxy(v);
    }

    /**
     * A null proxy on the stream yields null. Otherwise the generic proxy is copied into a new
     * typed helper without any type check.
     */
    public static CallbackReceiverPrx __read(IceInternal.BasicStream __is)
    {
        Ice.ObjectPrx proxy = __is.readProxy();
        if(proxy != null)
        {
            CallbackReceiverPrxHelper result = new CallbackReceiverPrxHelper();
            result.__copyFrom(proxy);
            return result;
        }
        return null;
    }

    public static final long serialVersionUID = 0L;

}
