/*
 * Thrown by TransitionLock.lock when the current locker or a pending transition will not let the
 * new transition follow it.
 */
package monterey.control;

public class TransitionUnsatisfiableException extends TransitionFailureException {
    private static final long serialVersionUID = 4392030756303898974L;
    
    public TransitionUnsatisfiableException(String msg) {
        super(msg);
    }
    
    public TransitionUnsatisfiableException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
