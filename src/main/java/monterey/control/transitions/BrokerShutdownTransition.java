package monterey.control.transitions;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import monterey.control.BrokerManager;
import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.Transition;
import monterey.control.TransitionLock;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.Throwables2;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

/** 
 * Shuts down the given broker, switching over venues' primary brokers as necessary and removing
 * the broker from every venue.
 */
public class BrokerShutdownTransition extends Transition {

    private static final Logger LOG = new LoggerFactory().getLogger(BrokerShutdownTransition.class);
    
    private final BrokerId brokerId;
    
    public BrokerShutdownTransition(BrokerId brokerId) {
        this.brokerId = Preconditions.checkNotNull(brokerId, "brokerId");
    }

    @Override
    protected void doExecute() throws Exception {
        final GroupManager brokerGroup = brooklynAdapter.getBrokerGroupManager();
        final GroupManager venueGroup = brooklynAdapter.getVenueGroupManager();
        final BrokerManager broker = brooklynAdapter.lookupBrokerManager(brokerId);
        
        final ExecutorService executor = brooklynAdapter.getExecutor();
        final ReconfigurationPolicy reconfigurationPolicy = brooklynAdapter.getReconfigurationPolicy();

        // The venue group is only read while the broker group and this broker are written, so
        // brokers cannot be added or removed mid-shutdown while other venue-group readers may
        // still run.
        new TransitionLockExecutor(this)
            .readLock(venueGroup)
            .writeLock(brokerGroup, broker)
            .execute(new Callable<Void>() {
                @Override public Void call() throws InterruptedException, TransitionUnsatisfiableException {
                    
                    // Re-checked under the lock; a broker terminated by an earlier transition
                    // makes this a logged no-op rather than a failure.
                    if (broker.isTerminated()) {
                        LOG.info("Broker %s is already terminated; cannot execute %s", new Object[] {brokerId, BrokerShutdownTransition.this});
                        return null;
                    }
                    
                    Collection<VenueId> venueIds = brooklynAdapter.lookupAllVenueIds();
                    Collection<Future<?>> futures = new ArrayList<Future<?>>();
                    TransitionUnsatisfiableException notFound = null;
                    ExecutionException failure = null;
                    
                    for (final VenueId venueId : venueIds) {
                        final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
                        // A venue listed but not found aborts the whole shutdown: no further
                        // task is submitted, and it is thrown once those submitted have finished.
                        if (venue == null) {
                            notFound = new TransitionUnsatisfiableException("Venue "+venueId+" not found");
                            break;
                        }
                        
                        // The new primary is chosen on this thread, before submission; venues
                        // whose primary is another broker get null and skip the switchover.
                        final BrokerId newPrimaryBrokerId = (venue.getPrimaryBroker().equals(brokerId)) ? 
                                reconfigurationPolicy.chooseNewPrimaryBroker(venueId, brokerId) :
                                null;
                        
                        // One task per venue runs on the shared executor, so venues are
                        // reconfigured in parallel; within a task, switchover finishes before
                        // removal.
                        Future<?> future = executor.submit(new Callable<Void>() {
                            @Override public Void call() throws Exception {
                                // switch over the venue's broker (if we're shutting down the primary broker of that venue)
                                if (newPrimaryBrokerId != null) {
                                    TransitionId switchoverTransitionId = newSubTransitionId();
                                    BrokerSwitchoverTransition subTransition = new BrokerSwitchoverTransition(
                                            BrokerShutdownTransition.this, switchoverTransitionId, 
                                            venueId, brokerId, newPrimaryBrokerId);
                                    subTransition.setBrooklynAdapter(brooklynAdapter);
                                    subTransition.execute();
                                }
                                
                                // TODO For now, we're just removing the broker...
                                // We ought to transfer responsibility (e.g. all partition todos) to someone else, as appropriate! 
                                TransitionId removalTransitionId = newSubTransitionId();
                                // Removal waits for the venue to finish, so the task only
                                // completes once the broker is gone from that venue.
                                venue.removeBroker(removalTransitionId, brokerId);
                                venue.waitForTransition(removalTransitionId);
                                return null;
                            }});
                        futures.add(future);
                    }
                    
                    // Every future is awaited; an unsatisfiable sub-transition is logged and
                    // skipped, while the first other failure is rethrown after the rest are
                    // awaited.
                    for (Future<?> future : futures) {
                        try {
                            future.get();
                        } catch (ExecutionException e) {
                            if (Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class) != null) {
                                LOG.warn(e, "Incompatible changes when shutting down broker %s; will continue...", new Object[] {brokerId});
                            } else if (failure == null) {
                                failure = e;
                            }
                        }
                    }
                    if (notFound != null) throw notFound;
                    if (failure != null) throw Throwables.propagate(failure);
                    
                    return null;
                }});
    }
    
    /**
     * Only the lock of the broker being shut down blocks followers, since that broker is gone
     * afterwards.
     */
    @Override
    public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
        // no transition may follow on the lock of the broker being shut down;
        // all other locks are OK
        return (lock != brooklynAdapter.lookupBrokerManager(brokerId).mutex());
    }
}
