/*
 * Types a ChatSession servant as an Ice.Object and a Glacier2.Session.
 */
package LanmeRa;

public interface ChatSession extends Ice.Object, _ChatSessionOperations, _ChatSessionOperationsNC, Glacier2.Session
{
    static final long serialVersionUID = -1513600521L;
}
