/*
 * Base class for a unit of reconfiguration work run through execute(), which checks that a
 * BrooklynAdapter has been set, calls the subclass's doExecute and wraps any exception in
 * TransitionFailureException. Transitions form a tree through the parent link: holdsLock walks up
 * that chain, so a child counts as holding a lock its ancestor holds. Sub-transition ids are this
 * id plus a counter suffix.
 */
package monterey.control;

import com.google.common.base.Preconditions;

import java.util.concurrent.atomic.AtomicInteger;

import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.IdGenerator;
import monterey.venue.management.TransitionId;

public abstract class Transition {
    private static final Logger LOG = new LoggerFactory().getLogger(Transition.class);
    
    private final Transition parent;
    
    private final TransitionId transitionId;
    
    private final long timeCreated;

    /**
     * Starts at 1 and is atomic, so concurrent calls to newSubTransitionId each get a distinct
     * suffix.
     */
    private final AtomicInteger nextSubTransitionIdSuffix = new AtomicInteger(1);
    
    /** Must be set before {@link #execute()} is called. */
    protected BrooklynAdapter brooklynAdapter;
    
    public Transition(Transition parent, TransitionId transitionId) {
        this.parent = parent;
        this.transitionId = transitionId;
        this.timeCreated = System.currentTimeMillis();
    }
    
    public Transition() {
        // A root transition, with no parent and a freshly generated random id.
        this(null, new TransitionId(IdGenerator.makeRandomId(8)));
    }
    
    public void setBrooklynAdapter(BrooklynAdapter brooklynAdapter) {
        this.brooklynAdapter = brooklynAdapter;
    }
    
    /**
     * Executes the transition.
     */
    public final void execute() throws TransitionFailureException {
        LOG.info("Executing transition %s", this);
        try {
            // Checked inside the try, so a missing adapter also surfaces as
            // TransitionFailureException and not as a bare NullPointerException.
            Preconditions.checkNotNull(brooklynAdapter, "brooklynAdapter");

            doExecute();
            
            LOG.debug("Executed transition %s", this);
        } catch (Exception e) {
            throw new TransitionFailureException("Error executing " + this, e);
        }
    }

    public final TransitionId getTransitionId() {
        return transitionId;
    }
    
    public final long getCreateTimeMs() {
        return timeCreated;
    }
    
    public Transition getParent() {
        return parent;
    }
    
    protected abstract void doExecute() throws Exception;
    
    /**
     * Returns true if this transition (or its ancestor) holds the lock.
     */
    public boolean holdsLock(TransitionLock lock) {
        Transition locker = lock.getLocker();
        Transition contender = this;
        while (contender != null) {
            // Relies on equals, so when the lock is free the locker is null, no contender matches,
            // and the result is false.
            if (contender.equals(locker)) {
                return true;
            }
            contender = contender.getParent();
        }
        return false;
    }
    
    /** 
     * Returns true if the given transition may follow this one on the given lock.
     * <p>
     * Simple implementation just returns true;
     */
    public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
        return true;
    }
    
    protected TransitionId newSubTransitionId() {
        // For example, a transition with id abc gives abc-1, then abc-2 on the next call.
        return new TransitionId(transitionId.getId() + "-" + nextSubTransitionIdSuffix.getAndIncrement());
    }
    
    @Override
    public String toString() {
        return getClass().getSimpleName()+"(id="+getTransitionId()+")";
    }
}
