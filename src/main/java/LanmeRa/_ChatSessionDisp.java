/*
 * Server-side base for a ChatSession servant, which is also a Glacier2 Session. __dispatch
 * binary-searches the operation name in __all and routes it by index: InitCallback and Send go to
 * local helpers that unmarshal the arguments, call the subclass and write an empty reply, and
 * destroy goes to Glacier2's own session dispatcher. Type-id queries answer from __ids, so ice_isA
 * also accepts the Glacier2 session id. The class holds no state; marshalling writes only an empty
 * slice.
 */
package LanmeRa;

public abstract class _ChatSessionDisp extends Ice.ObjectImpl implements ChatSession
{
    protected void ice_copyStateFrom(Ice.Object __obj)
        throws java.lang.CloneNotSupportedException
    {
        throw new java.lang.CloneNotSupportedException();
    }

    /**
     * Sorted for the binary search in ice_isA; this type's own id sorts last, which is why ice_id
     * reads index 2.
     */
    public static final String[] __ids =
    {
        "::Glacier2::Session",
        "::Ice::Object",
        "::LanmeRa::ChatSession"
    };

    public boolean ice_isA(String s)
    {
        return java.util.Arrays.binarySearch(__ids, s) >= 0;
    }

    public boolean ice_isA(String s, Ice.Current __current)
    {
        return java.util.Arrays.binarySearch(__ids, s) >= 0;
    }

    public String[] ice_ids()
    {
        return __ids;
    }

    public String[] ice_ids(Ice.Current __current)
    {
        return __ids;
    }

    public String ice_id()
    {
        return __ids[2];
    }

    public String ice_id(Ice.Current __current)
    {
        return __ids[2];
    }

    public static String ice_staticId()
    {
        return __ids[2];
    }

    public final void InitCallback(CallbackReceiverPrx proxy)
    {
        // These no-Current overloads pass null, so implementations must cope with a missing
        // Current.
        InitCallback(proxy, null);
    }

    public final void Send(String username, String message)
    {
        Send(username, message, null);
    }

    public final void destroy()
    {
        // destroy is inherited from the Glacier2 session operations, so the local call delegates
        // the same way InitCallback and Send do.
        destroy(null);
    }

    public static Ice.DispatchStatus ___InitCallback(ChatSession __obj, IceInternal.Incoming __inS, Ice.Current __current)
    {
        __checkMode(Ice.OperationMode.Normal, __current.mode);
        IceInternal.BasicStream __is = __inS.startReadParams();
        CallbackReceiverPrx proxy;
        // The proxy is unmarshalled through the helper; how a nil proxy is represented is up to
        // it.
        proxy = CallbackReceiverPrxHelper.__read(__is);
        __inS.endReadParams();
        __obj.InitCallback(proxy, __current);
        __inS.__writeEmptyParams();
        return Ice.DispatchStatus.DispatchOK;
    }

    public static Ice.DispatchStatus ___Send(ChatSession __obj, IceInternal.Incoming __inS, Ice.Current __current)
    {
        __checkMode(Ice.OperationMode.Normal, __current.mode);
        IceInternal.BasicStream __is = __inS.startReadParams();
        String username;
        String message;
        // username is read before message, matching the parameter order the caller marshals.
        username = __is.readString();
        message = __is.readString();
        __inS.endReadParams();
        __obj.Send(username, message, __current);
        __inS.__writeEmptyParams();
        return Ice.DispatchStatus.DispatchOK;
    }

    /**
     * Sorted with the uppercase names first, because uppercase letters sort before lowercase ones;
     * an index here must equal its case number below.
     */
    private final static String[] __all =
    {
        "InitCallback",
        "Send",
        "destroy",
        "ice_id",
        "ice_ids",
        "ice_isA",
        "ice_ping"
    };

    public Ice.DispatchStatus __dispatch(IceInternal.Incoming in, Ice.Current __current)
    {
        // For example, "Send" is at index 1 and "destroy" at 2; any other name gives a negative
        // result and OperationNotExistException.
        int pos = java.util.Arrays.binarySearch(__all, __current.operation);
        if(pos < 0)
        {
            throw new Ice.OperationNotExistException(__current.id, __current.facet, __current.operation);
        }

        switch(pos)
        {
            case 0:
            {
                return ___InitCallback(this, in, __current);
            }
            case 1:
            {
                return ___Send(this, in, __current);
            }
            case 2:
            {
                // destroy is not unmarshalled here and is handed to the Glacier2 session
                // dispatcher along with this servant.
                return Glacier2._SessionDisp.___destroy(this, in, __current);
            }
            case 3:
            {
                return ___ice_id(this, in, __current);
            }
            case 4:
            {
                return ___ice_ids(this, in, __current);
            }
            case 5:
            {
                return ___ice_isA(this, in, __current);
            }
            case 6:
            {
                return ___ice_ping(this, in, __current);
            }
        }

        // Not reached, because all seven indices have a case.
        assert(false);
        throw new Ice.OperationNotExistException(__current.id, __current.facet, __current.operation);
    }

    protected void __writeImpl(IceInternal.BasicStream __os)
    {
        // The slice carries no members, and __readImpl skips it in the same way.
        __os.startWriteSlice(ice_staticId(), -1, true);
        __os.endWriteSlice();
    }

    protected void __readImpl(IceInternal.BasicStream __is)
    {
        __is.startReadSlice();
        __is.endReadSlice();
    }

    public static final long serialVersionUID = 0L;
}
