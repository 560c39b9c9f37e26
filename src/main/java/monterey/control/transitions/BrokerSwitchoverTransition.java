/*
 * Moves a venue's primary broker from one broker to another. The venue and both brokers are looked
 * up and must exist; then, with write locks requested on all three, the venue's state is checked
 * again and switchoverPrimaryBroker is issued under this transition's own id, and its completion
 * is awaited. The second constructor makes it a sub-transition of a parent, as
 * BrokerShutdownTransition does for each venue whose primary broker it is shutting down. The
 * adapter must be set before execute, since doExecute reads it at once.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import monterey.control.BrokerManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

public class BrokerSwitchoverTransition extends Transition {

    private final VenueId venueId;
    private final BrokerId oldBrokerId;
    private final BrokerId newBrokerId;
    
    public BrokerSwitchoverTransition(VenueId venueId, BrokerId oldBrokerId, BrokerId newBrokerId) {
        this.venueId = Preconditions.checkNotNull(venueId, "venueId");
        this.oldBrokerId = Preconditions.checkNotNull(oldBrokerId, "oldBrokerId");
        this.newBrokerId = Preconditions.checkNotNull(newBrokerId, "newBrokerId");
    }
    
    /**
     * In the sub-transition form the given id goes to the superclass, and getTransitionId later
     * returns it, so the venue switchover is tagged and awaited under this id.
     */
    public BrokerSwitchoverTransition(Transition parent, TransitionId transitionId, VenueId venueId, BrokerId oldBrokerId, BrokerId newBrokerId) {
        super(parent, transitionId);
        this.venueId = Preconditions.checkNotNull(venueId, "venueId");
        this.oldBrokerId = Preconditions.checkNotNull(oldBrokerId, "oldBrokerId");
        this.newBrokerId = Preconditions.checkNotNull(newBrokerId, "newBrokerId");
    }
    
    @Override
    protected void doExecute() throws Exception {
        final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
        final BrokerManager oldBroker = brooklynAdapter.lookupBrokerManager(oldBrokerId);
        final BrokerManager newBroker = brooklynAdapter.lookupBrokerManager(newBrokerId);
        
        // These null checks run before any lock is requested, so a missing venue or broker fails
        // with TransitionUnsatisfiableException without waiting on locks.
        if (venue == null) throw new TransitionUnsatisfiableException("Venue "+venueId+" not found");
        if (oldBroker == null) throw new TransitionUnsatisfiableException("Old broker "+oldBrokerId+" not found");
        if (newBroker == null) throw new TransitionUnsatisfiableException("New broker "+newBrokerId+" not found");
        
        new TransitionLockExecutor(this)
            .writeLock(venue, oldBroker, newBroker)
            .execute(new Callable<Void>() {
                @Override public Void call() throws InterruptedException, TransitionUnsatisfiableException {
                    // The checks are made only once the locked section runs. If another transition
                    // has already moved the venue's primary away from oldBrokerId, or either side
                    // has stopped, the switchover is rejected as unsatisfiable and not applied.
                    if (!venue.isRunning()) {
                        throw new TransitionUnsatisfiableException("Venue "+venueId+" is no longer running");
                    }
                    if (!oldBrokerId.equals(venue.getPrimaryBroker())) {
                        throw new TransitionUnsatisfiableException("Venue "+venueId+" does not have expected primary broker "+oldBrokerId);
                    }
                    if (!newBroker.isRunning()) {
                        throw new TransitionUnsatisfiableException("Target venue "+newBroker+" not running");
                    }
                    
                    // The request carries this transition's id, and waitForTransition on the same
                    // id returns only when the venue reports that id done, so execute does not
                    // finish before the switchover does.
                    venue.switchoverPrimaryBroker(getTransitionId(), newBrokerId);
                    venue.waitForTransition(getTransitionId());
                    return null;
                }});
    }

    @Override
    public String toString() {
        return String.format("BrokerSwitchoverTransition(id=%s,%s,%s->%s)", getTransitionId(), venueId, oldBrokerId, newBrokerId);
    }
}
