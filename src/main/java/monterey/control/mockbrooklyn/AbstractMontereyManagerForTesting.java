package monterey.control.mockbrooklyn;

import monterey.control.AbstractMontereyManager;
import monterey.control.TransitionLock;

/**
 * A manager held in memory, owning its own lock and printing as its id.
 */
public abstract class AbstractMontereyManagerForTesting implements AbstractMontereyManager {

    /**
     * One lock per manager, held for the manager's whole life.
     */
    private final TransitionLock mutex = new TransitionLock(this);

    @Override
    public TransitionLock mutex() {
        return mutex;
    }

    @Override
    public String toString() {
        // String.valueOf gives "null" instead of throwing when getId returns null.
        return String.valueOf(getId());
    }
}
