/*
 * Shuts a venue down after moving its movable actors elsewhere. The venue is flagged as
 * planned-terminating for the whole run, and under write locks on it and the venue group the
 * offload is retried until it succeeds; each attempt migrates every movable actor to a venue
 * chosen by the reconfiguration policy, through parallel ActorMigrationTransition sub-transitions.
 * Once offloaded, the immovable actors are recorded, the venue is shut down and marked terminated,
 * and those actors are marked terminated too. While this holds the venue's lock, only another
 * shutdown of the same venue may follow it.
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

/** 
 * Shuts down the given venue, migrating actors as necessary.
 */
public class VenueShutdownTransition extends Transition {

    private static final Logger LOG = new LoggerFactory().getLogger(VenueShutdownTransition.class);
    
    private final VenueId venueId;
    
    public VenueShutdownTransition(VenueId venueId) {
        this.venueId = Preconditions.checkNotNull(venueId, "venueId");
    }

    @Override
    protected void doExecute() throws Exception {
        final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
        final GroupManager venueGroup = brooklynAdapter.getVenueGroupManager();
        
        // A missing venue fails before the planned-terminating flag is set or any lock is
        // requested.
        if (venue == null) throw new TransitionUnsatisfiableException("Venue "+venueId+" not found");

        // Set before locking and cleared in the finally block, so the flag is reset whether the
        // shutdown completes, returns early or throws.
        venue.setPlannedTerminating(true);
        try {
            new TransitionLockExecutor(this)
                .writeLock(venue, venueGroup)
                .execute(new Callable<Void>() {
                    @Override public Void call() throws Exception {
                        boolean offloaded = false;
                        // Each pass first checks whether the venue is terminated or failed, so a
                        // venue that reaches either state between retries ends the loop with a log
                        // rather than another offload. An offload failure caused by
                        // TransitionUnsatisfiableException starts a new pass, with migrations
                        // chosen afresh from the actors then on the venue; any other exception
                        // leaves the loop and propagates.
                        do {
                            if (venue.isTerminated()) {
                                LOG.info("Venue %s is already terminated; cannot execute %s", new Object[] {venueId, VenueShutdownTransition.this});
                                return null;
                            }
                            if (venue.isFailed()) {
                                LOG.warn("Venue %s is already failed; cannot execute %s", new Object[] {venueId, VenueShutdownTransition.this});
                                return null;
                            }
                            try {
                                offloadVenue(venue);
                                offloaded = true;
                            } catch (Exception e) {
                                if (Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class) != null) {
                                    // Unable to offload this venue right now; retry
                                    LOG.warn(e, "Incompatible changes when offload venue %s for shutdown; will try again...", new Object[] {venueId});
                                } else {
                                    throw e;
                                }
                            }
                        } while (!offloaded);
                        
                        // Checked only when assertions are enabled: a successful offload is
                        // expected to leave no movable actors on the venue.
                        assert venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE).isEmpty() : "venue still has actors after offload: "+venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE);
                        
                        // Immovable actors are captured before shutdown, so the set marked
                        // terminated afterwards does not depend on querying the venue once it is
                        // shut down.
                        Set<ActorRef> immovableActors = venue.getActorsMatching(ActorSpec.ActorMovability.IMMOVABLE);
                        venue.shutdown(getTransitionId());
                        venue.setTerminated();
                        
                        for (ActorRef actorRef : immovableActors) {
                            ActorManager immovableActor = brooklynAdapter.lookupActorManager(actorRef);
                            immovableActor.setTerminated();
                        }
                        
                        return null;
                    }});
        } finally {
            venue.setPlannedTerminating(false);
        }
    }
    
    @Override
    public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
        // Only this venue's lock is restricted: on it, another shutdown of the same venue may
        // follow, and it would find the venue terminated and just log; every other transition is
        // refused. All other locks, including the venue group's, accept any follower, and if the
        // venue manager can no longer be found, every lock does.
        VenueManager venueManager = brooklynAdapter.lookupVenueManager(venueId);
        if (venueManager != null && lock == venueManager.mutex()) {
            boolean isnoop = (transition instanceof VenueShutdownTransition) && venueId.equals(((VenueShutdownTransition) transition).venueId);
            if (isnoop) {
                return true;
            } else {
                if (transition instanceof VenueShutdownTransition) {
                    System.out.println(transition+" trying to follow "+this);
                }
                return false;
            }
        } else {
            return true;
        }
    }
    
    @Override
    public String toString() {
        return String.format("VenueShutdownTransition(id=%s,%s)", getTransitionId(), venueId);
    }
    
    /**
     * One offload attempt: it takes the current movable actors, asks the policy for a target venue
     * for each, and resolves the actor and venue managers before requesting locks. Any missing
     * manager raises TransitionUnsatisfiableException, which the loop in doExecute treats as a
     * reason to try again.
     */
    private void offloadVenue(final VenueManager venue) throws Exception {
        final ExecutorService executor = brooklynAdapter.getExecutor();
        final ReconfigurationPolicy reconfigurationPolicy = brooklynAdapter.getReconfigurationPolicy();

        final Set<ActorRef> movableActors = venue.getActorsMatching(ActorSpec.ActorMovability.MOVABLE);
        final Map<ActorRef, VenueId> migrations = reconfigurationPolicy.chooseNewVenues(movableActors, venueId);
        final Map<ActorRef, ActorManager> actorsInvolved = brooklynAdapter.lookupActorManagers(migrations.keySet());
        final Map<VenueId, VenueManager> venuesInvolved = brooklynAdapter.lookupVenueManagers(migrations.values());
        
        // Example: if the policy maps actors a and b to venue v2 and v2 has no manager,
        // venuesInvolved is {v2=null} and the message names [v2].
        if (actorsInvolved.values().contains(null)) {
            throw new TransitionUnsatisfiableException("Actors "+findKeysWithNullValues(actorsInvolved)+" not found; cannot offload venue "+venueId);
        }
        if (venuesInvolved.values().contains(null)) {
            throw new TransitionUnsatisfiableException("Venues "+findKeysWithNullValues(venuesInvolved)+" not found; cannot offload venue "+venueId);
        }
        
        // The venue's write lock is requested again here, inside the outer locked section,
        // together with every actor being moved and every destination venue.
        new TransitionLockExecutor(this)
            .writeLock(venue)
            .writeLock(actorsInvolved.values())
            .writeLock(venuesInvolved.values())
            .execute(new Callable<Void>() {
                @Override public Void call() throws InterruptedException {
                    LOG.info("Preparing to shutdown venue %s; first migrating %d actors", new Object[] {venueId, migrations.size()});
                    LOG.debug("Preparing to shutdown venue %s; first migrating %d actors: %s", new Object[] {venueId, migrations.size(), migrations});
                    // Keyed by actor in migration order, so futures are awaited in that order and
                    // each failure is logged against its actor and target venue.
                    Map<ActorRef, Future<?>> futures = new LinkedHashMap<ActorRef, Future<?>>();
                    
                    for (final Map.Entry<ActorRef, VenueId> entry : migrations.entrySet()) {
                        final ActorRef actorRef = entry.getKey();
                        final VenueId newVenue = entry.getValue();
                        
                        // Each migration is a sub-transition of this shutdown with its own
                        // sub-transition id; the adapter is set before the executor runs it.
                        final ActorMigrationTransition subTransition = new ActorMigrationTransition(
                                VenueShutdownTransition.this, newSubTransitionId(), actorRef, venueId, newVenue);
                        subTransition.setBrooklynAdapter(brooklynAdapter);
                        
                        Future<?> future = executor.submit(new Callable<Void>() {
                            @Override public Void call() throws Exception {
                                subTransition.execute();
                                return null;
                            }});
                        futures.put(actorRef, future);
                    }
                    
                    List<ExecutionException> exceptions = new ArrayList<ExecutionException>();
                    // Every migration is awaited even after failures, so all results are known
                    // before deciding the outcome.
                    for (final Map.Entry<ActorRef, Future<?>> entry : futures.entrySet()) {
                        ActorRef actorRef = entry.getKey();
                        Future<?> future = entry.getValue();
                        try {
                            future.get();
                        } catch (ExecutionException e) {
                            LOG.warn(e, "Failed to migrate actor %s from %s->%s, when shutting down venue %s", new Object[] {entry.getKey(), venueId, migrations.get(actorRef), venueId});
                            exceptions.add(e);
                        }
                    }
                    if (exceptions.size() > 0) {
                        // All failures are thrown together in one exception. Whether doExecute
                        // then retries depends on Throwables2 finding a
                        // TransitionUnsatisfiableException within it; otherwise the shutdown
                        // fails.
                        throw new CompoundRuntimeException("Failed to migrate actor(s) when shutting down venue "+venueId, exceptions);
                    }
                    
                    return null;
                }});
    }
    
    /**
     * Returns, in the map's iteration order, the keys whose value is null; it is used only to name
     * missing managers in error messages.
     */
    private <K> Set<K> findKeysWithNullValues(Map<K,?> map) {
        Set<K> result = new LinkedHashSet<K>();
        for (Map.Entry<K,?> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
}
