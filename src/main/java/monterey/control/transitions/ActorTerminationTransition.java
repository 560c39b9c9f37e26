/*
 * Terminates an actor in whichever venue it currently sits in, optionally by force. doExecute
 * reads the actor's venue, then terminateActor looks up that venue, write-locks actor and venue,
 * marks the actor as planned-terminating while it works, checks the actor is still there and not
 * already terminated, asks the venue to terminate it and waits for the transition before marking
 * the actor terminated. If an attempt fails as unsatisfiable and the actor's venue has changed
 * meanwhile, the loop tries again at the new venue after a short pause.
 */
package monterey.control.transitions;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.Throwables2;
import monterey.venue.management.VenueId;

public class ActorTerminationTransition extends Transition {

	private static final Logger LOG = new LoggerFactory().getLogger(VenueShutdownTransition.class);
	
	private final ActorRef actorRef;
	private final boolean force;
	
	/**
	 * Defaults to a non-forced termination.
	 */
	public ActorTerminationTransition(ActorRef actorRef) {
		this(actorRef, false);
	}
	
	public ActorTerminationTransition(ActorRef actorRef, boolean force) {
		this.actorRef = Preconditions.checkNotNull(actorRef, "actorRef");
		this.force = force;
	}

	@Override
	protected void doExecute() throws Exception {
		boolean terminated = false;
		final ActorManager actor = brooklynAdapter.lookupActorManager(actorRef);
		if (actor == null) {
			throw new TransitionUnsatisfiableException("Actor "+actorRef+" not found");
		}
		do {
			// Checked again on each pass, so an actor that became terminated while a retry was
			// pending fails the transition instead of being chased further.
			if (actor.isTerminated()) {
				throw new TransitionUnsatisfiableException("Actor "+actorRef+" is terminated already");
			}
			
			// Captured before the attempt so the catch block can tell whether the actor moved
			// while it ran; e.g. venue A is read here, the attempt fails because the actor is no
			// longer at A, getVenueId now returns B, so the loop runs again against B.
			VenueId venueId = actor.getVenueId();
			try {
				terminateActor();
				terminated = true;
			} catch (Exception e) {
				// Tried again only when the actor's venue changed meanwhile; a venue that stays
				// unset or unknown fails the transition.
				if (Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class) != null && !Objects.equal(venueId, actor.getVenueId())) {
					LOG.warn(e, "Incompatible changes when terminating actor %s; will try again...", actorRef);
					// A short pause before the next pass.
					Thread.sleep(1);
				} else {
					throw e;
				}
			}
		} while (!terminated);
	}
	
	@Override
	public String toString() {
		return String.format("ActorTerminationTransition(id=%s,%s)", getTransitionId(), actorRef);
	}
	
	private void terminateActor() throws Exception {
		final ActorManager actor = brooklynAdapter.lookupActorManager(actorRef);
		final VenueId venueId = actor.getVenueId();
		if (venueId == null) {
			throw new TransitionUnsatisfiableException("Venue not set for actor "+actorRef);
		}
		final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
		if (venue == null) {
			throw new TransitionUnsatisfiableException("Venue "+venueId+" not found");
		}
		
		new TransitionLockExecutor(this)
				.writeLock(actor, venue)
				.execute(new Callable<Void>() {
					@Override
					public Void call() throws InterruptedException, TransitionUnsatisfiableException {
						LOG.info("Preparing to terminate actor %s; chasing it at venue %s", actorRef, venueId);
						try {
							// Set before the checks and cleared in the finally block, so the flag
							// is true only while this attempt holds the locks, whether it ends in
							// success or an exception.
							actor.setPlannedTerminating(true);
							if (actor.isTerminated()) {
								throw new TransitionUnsatisfiableException("Actor "+actorRef+" is terminated already");
							}
							if (!venue.hasActor(actorRef)) {
								throw new TransitionUnsatisfiableException("Actor "+actorRef+" not at venue "+venueId+"; cannot be terminated there");
							}
							venue.terminateActor(getTransitionId(), actorRef, force);
							venue.waitForTransition(getTransitionId());
							// Reached only after the venue has finished the transition; an
							// exception before this leaves the actor unmarked, so doExecute can
							// try again.
							actor.setTerminated();
							return null;
						} finally {
							actor.setPlannedTerminating(false);
						}
					}});
	}
}
