/*
 * Handles a venue failure by moving the venue's movable actors elsewhere and then shutting the
 * venue down. doExecute marks the venue planned-terminating, requests write locks on the venue and
 * the venue group through TransitionLockExecutor, and calls offloadVenue in a loop until one
 * attempt succeeds. offloadVenue asks the reconfiguration policy for a target venue per movable
 * actor, locks the venue, those actors and the targets, and runs one ActorMigrationTransition per
 * actor on the adapter's executor, waiting for all of them. The venue is then shut down and marked
 * terminated, as are its immovable actors. The planned-terminating flag is cleared in a finally
 * block whatever the outcome.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ActorManager;
import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.Transition;
import monterey.control.TransitionLock;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.exception.CompoundRuntimeException;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.Throwables2;
import monterey.venue.management.VenueId;

public class VenueFailedTransition extends Transition {

    private static final Logger LOG = new LoggerFactory().getLogger(VenueFailedTransition.class);
    
    /**
     * Non-null, as checked in the constructor. It identifies the venue for doExecute,
     * canBeFollowedBy, offloadVenue and toString.
     */
    private final VenueId venueId;

    public VenueFailedTransition(VenueId venueId) {
        this.venueId = Preconditions.checkNotNull(venueId, "venueId");
    }
    
    @Override protected void doExecute() throws Exception {
        final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
        GroupManager venueGroup = brooklynAdapter.getVenueGroupManager();

        // Throws before any flag is set or lock requested, so an unknown venue leaves no state
        // behind.
        if (venue == null) {
            throw new TransitionUnsatisfiableException("Venue "+venueId+" not found");
        }
        // Set before locking, so the venue is excluded from BrooklynFacade's cyclic live-venue
        // iterator while it waits for locks and while it is offloaded.
        venue.setPlannedTerminating(true);
        try {
        
            new TransitionLockExecutor(this)
            .writeLock(venue, venueGroup)
            .execute(new Callable<Void>() {
                @Override public Void call() throws Exception {
                    boolean offloaded = false;
                    // Each pass re-reads the movable actors and asks the policy again, so registry
                    // changes between attempts are taken into account. A venue already terminated
                    // or failed ends the transition without a shutdown.
                    do {
                        if (venue.isTerminated()) {
                            LOG.info("Venue %s is already terminated; cannot execute %s", venueId, VenueFailedTransition.this);
                            return null;
                        } else if (venue.isFailed()) {
                            LOG.warn("Venue %s is already failed; cannot execute %s", venueId, VenueFailedTransition.this);
                            return null;
                        } else {
                            try {
                                offloadVenue(venue);
                                offloaded = true;
                            } catch (Exception e) {
                                // Only a failure in which getFirstThrowableOfType finds a
                                // TransitionUnsatisfiableException is retried. Any other is
                                // rethrown, ending the transition before shutdown, so the venue
                                // stays up.
                                if (Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class) == null) {
                                    throw e;
                                } else {
                                    LOG.warn(e, "Incompatible changes when offload venue %s for shutdown; will try again...", venueId);
                                }
                            }
                        }
                    } while (!offloaded);
        
                    // Only checked when assertions are enabled.
                    assert venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE).isEmpty() : "venue still has actors after offload: "+venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE);
                    
                    // Immovable actors are never migrated; they are gathered here and marked
                    // terminated along with the venue.
                    Set<ActorRef> immovableActors = venue.getActorsMatching(ActorSpec.ActorMovability.IMMOVABLE);
        
                    venue.shutdown(getTransitionId());
                    venue.setTerminated();
                    for (ActorRef actorRef : immovableActors) {
                        ActorManager immovableActor = brooklynAdapter.lookupActorManager(actorRef);
                        immovableActor.setTerminated();
                    }
        
                    return null;
                }
            });
        } finally {
            venue.setPlannedTerminating(false);
        }
    }

    /**
     * This only rules on the lock of this venue's manager; any other lock, or a venue no longer
     * registered, allows any follower. On this venue's lock only another VenueFailedTransition for
     * the same venue may follow. For example, a migration queued on that lock is refused.
     */
    @Override public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
        VenueManager venueManager = brooklynAdapter.lookupVenueManager(venueId);
        if (venueManager == null || lock != venueManager.mutex()) {
            return true;
        }
        boolean isnoop = transition instanceof VenueFailedTransition &&
                venueId.equals(((VenueFailedTransition)transition).venueId);
        if (isnoop) {
            return true;
        } else {
            // A VenueFailedTransition for a different venue waiting on this venue's lock is
            // printed to standard output before being refused.
            if (transition instanceof VenueFailedTransition) {
                System.out.println(transition +" trying to follow "+this);
            }
            return false;
        }
    }
    
    @Override
    public String toString() {
        return String.format("VenueShutdownTransition(id=%s,%s)", getTransitionId(), venueId);
    }

    /**
     * Performs one offload attempt. Any exception escapes to the retry loop in doExecute, which
     * decides whether to try again.
     */
    private void offloadVenue(VenueManager venue) throws Exception {
        final ExecutorService executor = brooklynAdapter.getExecutor();
        final ReconfigurationPolicy reconfigurationPolicy = brooklynAdapter.getReconfigurationPolicy();

        // Decide where to migrate the actors
        Set<ActorRef> movableActors = venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE);
        // Maps each movable actor to the venue chosen to receive it.
        final Map<ActorRef, VenueId> migrations = reconfigurationPolicy.chooseNewVenues(movableActors, venueId);
        
        // get managers 
        Map<ActorRef, ActorManager> actorsInvolved = brooklynAdapter.lookupActorManagers(migrations.keySet());
        // Several actors may share one target venue; the batch lookup collapses those duplicates
        // into one entry, so each target venue is locked once.
        Map<VenueId, VenueManager> venuesInvolved = brooklynAdapter.lookupVenueManagers(migrations.values());
        // A null value means an actor or target venue disappeared between the policy choice and
        // this lookup. Example: actor A is deregistered meanwhile, so actorsInvolved is {A=null}
        // and the message reads "Actors [A] not found". The exception type makes doExecute retry
        // rather than abort.
        if (actorsInvolved.values().contains(null)) {
            throw new TransitionUnsatisfiableException("Actors "+findKeysWithNullValues(actorsInvolved)+" not found; cannot offload venue "+venueId);
        } else if (venuesInvolved.values().contains(null)) {
            throw new TransitionUnsatisfiableException("Venues "+findKeysWithNullValues(venuesInvolved)+" not found; cannot offload venue "+venueId);
        }
        
        // Acquire lock on venue, actors and offload-target venues, and do the offload
        new TransitionLockExecutor(this)
                .writeLock(venue)
                .writeLock(actorsInvolved.values())
                .writeLock(venuesInvolved.values())
                .execute(new Callable<Void>() {
                        @Override public Void call() throws InterruptedException {
                            // start all the sub-transitions
                            LOG.info("Preparing to shutdown venue %s; first migrating %d actors", venueId, migrations.size());
                            LOG.debug("Preparing to shutdown venue %s; first migrating %d actors: %s", venueId, migrations.size(), migrations);
                            // Futures are kept in migration order, so waiting and failure logging
                            // follow the same order.
                            Map<ActorRef,Future<?>> futures = new LinkedHashMap<ActorRef,Future<?>>();
                            for (Map.Entry<ActorRef, VenueId> entry : migrations.entrySet()) {
                                final ActorRef actorRef = entry.getKey();
                                final VenueId newVenue = entry.getValue();
                                // Each sub-transition gets this transition as parent, a fresh
                                // sub-id, the failing venue as source and its chosen target. Its
                                // adapter is set before it is submitted.
                                final ActorMigrationTransition subTransition = new ActorMigrationTransition(
                                        VenueFailedTransition.this, 
                                        newSubTransitionId(), 
                                        actorRef, 
                                        venueId, 
                                        newVenue);
                                subTransition.setBrooklynAdapter(brooklynAdapter);
                                Future<?> future = executor.submit(new Callable<Void>() {
                                        @Override public Void call() throws Exception {
                                            subTransition.execute();
                                            return null;
                                        }});
                                futures.put(actorRef, future);
                            }
                
                            // wait for all the sub-transitions to complete
                            List<ExecutionException> exceptions = new ArrayList<ExecutionException>();
                            // Every future is awaited even after a failure, so call returns only
                            // once all migrations have finished. Example: with three actors where
                            // one migration fails, all three are awaited, then one
                            // CompoundRuntimeException holding a single ExecutionException is
                            // thrown. An InterruptedException from get propagates unwrapped.
                            for (Map.Entry<ActorRef, Future<?>> entry : futures.entrySet()) {
                                final ActorRef actorRef = entry.getKey();
                                Future<?> future = entry.getValue();
                                try {
                                    future.get();
                                } catch (ExecutionException e) {
                                    LOG.warn(e, "Failed to migrate actor %s from %s->%s, when shutting down venue %s", entry.getKey(), venueId, migrations.get(actorRef), venueId);
                                    exceptions.add(e);
                                }
                            }
                            if (exceptions.size() > 0)
                                throw new CompoundRuntimeException("Failed to migrate actor(s) when shutting down venue "+venueId, exceptions);
                            return null;
                        }
                    });
    
    }
    
    /**
     * Returns the keys whose value is null, in map order, for use in error messages.
     */
    private <K> Set<K> findKeysWithNullValues(Map<K,?> map) {
        Set<K> result = new LinkedHashSet<K>();
        for (Map.Entry<K, ?> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
