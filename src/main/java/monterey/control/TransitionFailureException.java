/*
 * Checked exception that Transition.execute throws, carrying the transition in its message and the
 * original failure as its cause.
 */
package monterey.control;

/**
 * Thrown if a {@link Transition} fails.
 */
public class TransitionFailureException extends Exception {
    private static final long serialVersionUID = 8641006492186251943L;

    public TransitionFailureException(String msg) {
        super(msg);
    }
    
    public TransitionFailureException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
