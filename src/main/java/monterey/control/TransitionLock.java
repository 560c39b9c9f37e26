package monterey.control;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A lock for granting exclusive access to some resource for a given {@link Transition}.
 * <p>
 * It is reentrant, such that {@link #lock(Transition)} can be called with the same 
 * transition even if it has already been granted the lock.
 * <p>
 * Threads waiting for the lock wait on an internal monitor and are woken whenever the lock changes hands.
 */
public class TransitionLock implements Comparable<TransitionLock> {

    /** Object that we are locking: used in toString() */
    private final AbstractMontereyManager lockee;
    
    /** All reads and updates will be synchronized on mutex */
    private final Object mutex = new Object();

    /** All changes in each of the following fields will be synchronized */
    private Stack<Transition> entrants = new Stack<>();/* transition working with the locked resource */
    /**
     * FIFO order; only the head of this queue may take a free lock.
     */
    private Queue<Transition> pending = new ConcurrentLinkedQueue<>();/* transitions in queue waiting for lock */
    private Transition locker = null;/* transition with access to the locked resource */
    
    public TransitionLock(AbstractMontereyManager lockee) {
        this.lockee = Preconditions.checkNotNull(lockee, "lockee");
    }

    /**
     * Acquires the monitor for the given transition. If the current owner of the
     * monitor is an ancestor of the transition, then that grants re-entrant locking (and we just return).
     * <p>
     * A transition will wait for the queue-position at the head and will additionally 
     * find that all other previous transitions that will execute before it (current locker 
     * and transitions in the pending queue) "verify" that the given transition can follow
     * them.
     * <p>
     * If any of these fail to verify, the transition will fail (by throwing 
     * TransitionUnsatisfiableException). 
     */
    public void lock(Transition transition) throws InterruptedException, TransitionUnsatisfiableException {
        boolean acquired = false;
        
        synchronized (mutex) {
            // If we already hold the lock, then just succeed (reentrant lock)
            if (transition.holdsLock(this)) {
                // Each reentrant entry pushes another entrant, so each lock call needs its own
                // unlock.
                entrants.add(transition);
                return;
            }
            // First check if this lock can be taken (i.e. check the transitions up the list of currently waiting ones)
            // The throwing will help the user understand why their job can't get the lock
            for (Transition other : getAllLockersAndPenders()) {
                if (!other.canBeFollowedBy(this, transition)) {
                    throw new TransitionUnsatisfiableException("Cannot exeucte " + transition + "; it cannot follow " + other);
                }
            }
            // Otherwise, this transition can follow the other transitions so add it to the queue for execution
            pending.add(transition);
            
            // Looping rechecks state after every wake-up, covering spurious wake-ups and handoffs
            // to other transitions.
            while (!acquired) {
                if (transition.holdsLock(this)) {
                    // We now have the lock! (an ancestor took it while we were queued)
                    pending.remove(transition);
                    entrants.add(transition);
                    return;
                } else if (locker == null && pending.size() > 0 && pending.peek() == transition) {
                    pending.remove();
                    locker = transition;
                    entrants.add(transition);
                    acquired = true;
                    // Wakes waiters so descendants of the new locker can enter reentrantly.
                    mutex.notifyAll();
                } else {
                    // Releases the monitor while waiting; on interruption leave the queue, so the
                    // transitions behind this one are not blocked, and rethrow.
                    try {
                        mutex.wait();
                    } catch (InterruptedException e) {
                        pending.remove(transition);
                        mutex.notifyAll();
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * De-allocates the monitor, notifying threads waiting for the lock.
     */
    public void unlock(Transition transition) {
        synchronized (mutex) {
            // Remove the last entry of this transition; throw if it is not an entrant
            if (entrants.contains(transition)) {
                // Removes only the latest entry, so a transition entered twice stays an entrant
                // until its second unlock.
                removeLast(entrants, transition);
            } else {
                throw new IllegalArgumentException("Cannot unlock with transition " + transition + "; is not locker " + entrants);
            }
            // When no more entrants are present we are done executing transitions - set the locker to null and notifyALL
            if (entrants.isEmpty()) {
                // The lock frees only after every entrant, including reentrant children, has
                // unlocked.
                locker = null;
                mutex.notifyAll();
            }
        }
    }

    /**
     * Removes the last occurance of {@code value} from the list if it exists.
     */
    private static <T> void removeLast(List<? super T> collection, T value) {
        int lastIndex = collection.lastIndexOf(value);
        if (lastIndex >= 0) {
            collection.remove(lastIndex);
        }
    }
    
    public AbstractMontereyManager getLockee() {
        return lockee;
    }
    
    /**
     * Returns the transition that currently holds the lock, or null.
     */
    public Transition getLocker() {
        synchronized (mutex) {
            return locker;
        }
    }

    /**
     * Returns all transitions that currently enter the lock.
     */
    public List<Transition> getEntrants() {
        synchronized (mutex) {
            return ImmutableList.copyOf(entrants);
        }
    }

    @Override
    public int compareTo(TransitionLock other) {
        // Ordering by the lockee id string gives the global acquisition order
        // TransitionLockExecutor sorts by.
        return lockee.getId().toString().compareTo(other.getLockee().getId().toString());
    }
    
    @Override
    public String toString() {
        return "TransitionLock("+lockee+")";
    }
    
    private Collection<Transition> getAllLockersAndPenders() {
        // Checked only when assertions are enabled; callers must hold the monitor.
        assert Thread.holdsLock(mutex);
        // A set, so a transition listed in both places is checked only once.
        ImmutableSet.Builder<Transition> builder = ImmutableSet.<Transition>builder()
            .addAll(pending);
        if (locker != null) {
            builder.add(locker);
        }
        return builder.build();
    }

    @VisibleForTesting
    public List<Transition> getQueue() {
        synchronized (mutex) {
            // Returns a copy taken under the monitor; later queue changes don't show in it.
            return ImmutableList.copyOf(pending);
        }
    }
}
