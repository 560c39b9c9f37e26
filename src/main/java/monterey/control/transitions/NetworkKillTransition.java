/*
 * Kills every live venue in rounds. Each round shuts down, in parallel, all venues that are alive
 * at that moment, then reads the live set again and repeats after a one-second pause until no
 * venue is alive; only then are actors not yet terminated marked terminated. Shutdown failures
 * caused by unsatisfiable transitions, missing JMX instances or I/O errors are logged and
 * tolerated; any other failure is thrown and ends the whole transition. No transition may follow
 * this one on any lock.
 */
package monterey.control.transitions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.management.InstanceNotFoundException;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.Transition;
import monterey.control.TransitionLock;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.Throwables2;
import monterey.venue.management.VenueId;

/**
 * Shuts down the whole network: kills every live venue until none remain, then marks all actors as terminated.
 */
public class NetworkKillTransition extends Transition {

    private static final Logger LOG = new LoggerFactory().getLogger(NetworkKillTransition.class);
    
    public NetworkKillTransition() {
    }

    @Override
    protected void doExecute() throws Exception {
        // first skips the pause on the opening round, so the one-second sleep only separates
        // retries.
        boolean first = true;
        while (true) {
            if (!first) {
                // short pause before retrying
                Thread.sleep(1000);
            }
            first = false;

            killAll(getLiveVenueIds());

            // did somebody start a venue meanwhile? If so, go round again
            Collection<VenueId> current = getLiveVenueIds();

            // The live set is read again after killAll because a venue started meanwhile would be
            // alive here. With no venues at all, killAll does nothing, this set is empty and the
            // loop ends after one round.
            if (current.isEmpty()) break;
        }
        
        // mark everything left as terminated
        Collection<ActorRef> actorRefs = brooklynAdapter.lookupAllActorRefs();
        // Actors are looked up only after no venue is alive, so actors on venues added during
        // earlier rounds are included too.
        markAllTerminated(actorRefs);
    }

    /**
     * Submits one shutdown task per known venue, waits for all of them, and throws the first
     * failure not classed as an expected side effect of concurrent shutdown.
     */
    private void killAll(Collection<VenueId> venueIds) throws Exception {
        final ExecutorService executor = brooklynAdapter.getExecutor();

        // The set keeps submission order, so futures are awaited in the order the venues were
        // listed.
        Collection<Future<?>> futures = new LinkedHashSet<Future<?>>();
        for (final VenueId venueId : venueIds) {
            final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
            // A listed venue without a manager is skipped rather than counted as a failure.
            if (venue == null) {
                LOG.info("Venue " + venueId + " unknown when killing network; continuing...");
                continue;
            }

            // The flag is set on the calling thread before the shutdown task is submitted, so it
            // is in place before the shutdown can start.
            venue.setPlannedTerminating(true);

            Future<?> future = executor.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Every venue is shut down under this transition's own id; setTerminated runs
                    // only if shutdown returns normally.
                    venue.shutdown(getTransitionId());
                    venue.setTerminated();
                    return null;
                }
            });
            futures.add(future);
        }

        List<ExecutionException> exceptions = new ArrayList<ExecutionException>();
        // Each future is awaited even after an earlier one failed, so no shutdown task is still
        // pending when this method throws.
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                LOG.warn(e, "Part-failed killing network");
                if (Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class) != null) {
                    LOG.info("Part-failed killing network, continuing - expected exception if for example concurrent shutdown etc: " + e);
                } else if (Throwables2.getFirstThrowableOfType(e, InstanceNotFoundException.class) != null) {
                    LOG.info("Part-failed killing network, continuing - expected exception if for example concurrent shutdown etc: " + e);
                } else if (Throwables2.getFirstThrowableOfType(e, IOException.class) != null) {
                    LOG.info("Part-failed killing network, continuing - expected exception if for example concurrent shutdown etc: " + e);
                } else {
                    LOG.warn(e, "Part-failed killing network");
                    exceptions.add(e);
                }
            }
        }
        // Only the first unexpected failure is thrown; the rest were already logged. Throwing
        // leaves doExecute, so no further round runs and no actor is marked terminated.
        if (exceptions.size() > 0) {
            LOG.warn("Part-failed killing network; aborting");
            throw exceptions.get(0);
        }
    }

    private void markAllTerminated(Collection<ActorRef> actorRefs) {
        for (ActorRef actorRef : actorRefs) {
            ActorManager actorManager = brooklynAdapter.lookupActorManager(actorRef);
            // Actors without a manager or already terminated are skipped, so running this twice
            // changes nothing more.
            if (actorManager != null && !actorManager.isTerminated()) {
                actorManager.setTerminated();
            }
        }
    }

    /**
     * A venue counts as live only if it has a manager and isAlive returns true.
     */
    private Collection<VenueId> getLiveVenueIds() {
        Collection<VenueId> result = new ArrayList<VenueId>();
        for (VenueId venueId : brooklynAdapter.lookupAllVenueIds()) {
            VenueManager venueManager = brooklynAdapter.lookupVenueManager(venueId);
            if (venueManager != null && venueManager.isAlive()) {
                result.add(venueId);
            }
        }
        return result;
    }

    @Override
    public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
        // Returning false for every lock means no transition may follow this one on any lock.
        return false;
    }

    @Override
    public String toString() {
        return String.format("%s(id=%s)", getClass().getSimpleName(), getTransitionId());
    }
}
