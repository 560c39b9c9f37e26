/*
 * Adds a venue. With a read lock requested on the broker group and write locks on the venue group
 * and the venue, it asks the venue to add every broker known at that moment, switch to the primary
 * broker chosen by the reconfiguration policy, and start. Each request is tagged with a fresh
 * sub-transition id and issued without waiting; once all are issued they are awaited in issue
 * order. The venue must exist when execution begins, or the transition fails as unsatisfiable
 * before requesting locks.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

/**
 * This transition adds a venue: it adds every broker to the venue, switches over to the chosen
 * primary broker and starts the venue. The brokers are found at execution-time. 
 */
public class VenueAdditionTransition extends Transition {

    private final VenueId venueId;
    
    public VenueAdditionTransition(VenueId venueId) {
        this.venueId = Preconditions.checkNotNull(venueId, "venueId");
    }
    
    @Override
    protected void doExecute() throws Exception {
        final GroupManager brokerGroup = brooklynAdapter.getBrokerGroupManager();
        final GroupManager venueGroup = brooklynAdapter.getVenueGroupManager();
        final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
        final ReconfigurationPolicy reconfigurationPolicy = brooklynAdapter.getReconfigurationPolicy();
        
        if (venue == null) throw new TransitionUnsatisfiableException("Venue "+venueId+" not found");
        
        new TransitionLockExecutor(this)
            .readLock(brokerGroup)
            .writeLock(venueGroup, venue)
            .execute(new Callable<Void>() {
                @Override public Void call() throws InterruptedException, TransitionUnsatisfiableException {
                    Collection<TransitionId> subTransitionIds = new ArrayList<TransitionId>();
                    // Broker ids and the primary are read inside the locked section, so the
                    // brokers added are those listed when the section runs, not when the
                    // transition was built.
                    Collection<BrokerId> brokerIds = brooklynAdapter.lookupAllBrokerIds();
                    BrokerId primaryBrokerId = reconfigurationPolicy.choosePrimaryBroker(venueId);
                    
                    for (BrokerId brokerId : brokerIds) {
                        TransitionId subTransitionId = newSubTransitionId();
                        subTransitionIds.add(subTransitionId);
                        // addBroker only issues the request; its completion is awaited below. With
                        // no brokers, no add is issued, but the switchover and start still are.
                        venue.addBroker(subTransitionId, brokerId);
                    }
                    
                    // TODO If some failed then undo what we've done (if supported)?!
                    
                    TransitionId switcherTransitionId = newSubTransitionId();
                    subTransitionIds.add(switcherTransitionId);
                    // The switchover is issued after every addBroker request and before start, and
                    // this order of issue is what the venue receives.
                    venue.switchoverPrimaryBroker(switcherTransitionId, primaryBrokerId);
                    
                    TransitionId starterTransitionId = newSubTransitionId();
                    subTransitionIds.add(starterTransitionId);
                    venue.start(starterTransitionId);
                    
                    // Ids are awaited in issue order and all must complete before returning; for
                    // example, three brokers give five ids: three adds, then the switchover, then
                    // the start.
                    for (TransitionId id : subTransitionIds) {
                        venue.waitForTransition(id);
                    }
                    
                    return null;
                }});
    }
    
    @Override
    public String toString() {
        return String.format("VenueAdditionTransition(id=%s,%s)", getTransitionId(), venueId);
    }
}
