/*
 * Server-side base for a CallbackReceiver servant. Ice hands each request to __dispatch, which
 * finds the operation name in the sorted __all table and calls the matching static helper.
 * ___Receive reads the one string argument, calls the subclass's Receive(message, current) and
 * writes an empty reply. The type-id methods answer from __ids, and the class holds no state, so
 * marshalling writes only an empty slice.
 */
package LanmeRa;

public abstract class _CallbackReceiverDisp extends Ice.ObjectImpl implements CallbackReceiver
{
    protected void ice_copyStateFrom(Ice.Object __obj)
        throws java.lang.CloneNotSupportedException
    {
        throw new java.lang.CloneNotSupportedException();
    }

    /**
     * Must stay sorted because ice_isA binary-searches it, and ice_id relies on this type's own id
     * sitting at index 1.
     */
    public static final String[] __ids =
    {
        "::Ice::Object",
        "::LanmeRa::CallbackReceiver"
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
        return __ids[1];
    }

    public String ice_id(Ice.Current __current)
    {
        return __ids[1];
    }

    public static String ice_staticId()
    {
        return __ids[1];
    }

    public final void Receive(String message)
    {
        // A local call passes a null Current, so an implementation must not assume one is set.
        Receive(message, null);
    }

    public static Ice.DispatchStatus ___Receive(CallbackReceiver __obj, IceInternal.Incoming __inS, Ice.Current __current)
    {
        __checkMode(Ice.OperationMode.Normal, __current.mode);
        IceInternal.BasicStream __is = __inS.startReadParams();
        String message;
        // Reads must follow the order in which the caller wrote the parameters; here there is a
        // single string.
        message = __is.readString();
        __inS.endReadParams();
        __obj.Receive(message, __current);
        __inS.__writeEmptyParams();
        return Ice.DispatchStatus.DispatchOK;
    }

    /**
     * Sorted, and each name's index is its case label in __dispatch, so adding a name means
     * renumbering every case after it.
     */
    private final static String[] __all =
    {
        "Receive",
        "ice_id",
        "ice_ids",
        "ice_isA",
        "ice_ping"
    };

    public Ice.DispatchStatus __dispatch(IceInternal.Incoming in, Ice.Current __current)
    {
        // For example, "ice_ping" is found at index 4 and goes to case 4, while an unknown name
        // gives a negative index and the exception below.
        int pos = java.util.Arrays.binarySearch(__all, __current.operation);
        if(pos < 0)
        {
            throw new Ice.OperationNotExistException(__current.id, __current.facet, __current.operation);
        }

        switch(pos)
        {
            case 0:
            {
                return ___Receive(this, in, __current);
            }
            case 1:
            {
                return ___ice_id(this, in, __current);
            }
            case 2:
            {
                return ___ice_ids(this, in, __current);
            }
            case 3:
            {
                return ___ice_isA(this, in, __current);
            }
            case 4:
            {
                return ___ice_ping(this, in, __current);
            }
        }

        // Not reached, since every non-negative index the search can return has a case.
        assert(false);
        throw new Ice.OperationNotExistException(__current.id, __current.facet, __current.operation);
    }

    protected void __writeImpl(IceInternal.BasicStream __os)
    {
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
