package monterey.control;

import java.util.HashSet;
import java.util.Set;

import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueOutboundListener;

/**
 * Records the transitions a venue reports completed, so a transition can wait for its command to
 * take effect. A venue may complete a transition before anyone waits for it. Once the venue has
 * failed, a wait for a transition it has not completed throws instead of blocking.
 */
public class VenueTransitionTracker implements VenueOutboundListener {

    private final VenueId venueId;
    /**
     * Guarded by this. A completed id stays recorded, so a wait that starts after completion
     * returns at once.
     */
    private final Set<TransitionId> completed = new HashSet<TransitionId>();
    private Throwable failure;

    public VenueTransitionTracker(VenueId venueId) {
        this.venueId = venueId;
    }

    @Override
    public synchronized void onTransitionCompleted(TransitionId transitionId) {
        completed.add(transitionId);
        notifyAll();
    }

    /**
     * Completed ids are kept, so waits for transitions already completed still return.
     */
    public synchronized void onVenueFailed(Throwable cause) {
        failure = cause;
        notifyAll();
    }

    public synchronized void waitForTransition(TransitionId transitionId) throws InterruptedException {
        // Loops because notifyAll wakes waiters for every transition. Completion is checked before
        // failure, so a finished transition returns even after the venue fails.
        while (!completed.contains(transitionId)) {
            if (failure != null) {
                throw new IllegalStateException("Venue "+venueId+" failed before completing transition "+transitionId, failure);
            }
            wait();
        }
    }
}
