/*
 * Moves an existing actor from one venue to another. doExecute looks up both venue managers and
 * the actor manager, write-locks all three, and then checks in turn that the actor is not
 * terminated, is in the old venue, and that the target is running and not planning to shut down,
 * failing with TransitionUnsatisfiableException at the first check that fails. The move is started
 * at the old venue and awaited at both venues under this transition's own id before the actor
 * manager is pointed at the new venue.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

import monterey.actor.ActorRef;
import monterey.control.ActorManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

public class ActorMigrationTransition extends Transition {

	private final ActorRef actorRef;
	private final VenueId oldVenueId;
	private final VenueId newVenueId;
	
	public ActorMigrationTransition(ActorRef actorRef, VenueId oldVenueId, VenueId newVenueId) {
		this.actorRef = Preconditions.checkNotNull(actorRef, "actorRef");
		this.oldVenueId = Preconditions.checkNotNull(oldVenueId, "oldVenueId");
		this.newVenueId = Preconditions.checkNotNull(newVenueId, "newVenueId");
	}

	/**
	 * Runs as a child of the given parent under a caller-chosen transition id instead of a fresh
	 * one.
	 */
	public ActorMigrationTransition(Transition parent, TransitionId transitionId, ActorRef actorRef, VenueId oldVenueId, VenueId newVenueId) {
		super(parent, transitionId);
		this.actorRef = Preconditions.checkNotNull(actorRef, "actorRef");
		this.oldVenueId = Preconditions.checkNotNull(oldVenueId, "oldVenueId");
		this.newVenueId = Preconditions.checkNotNull(newVenueId, "newVenueId");
	}

	@Override
    protected void doExecute() throws Exception {
		final VenueManager oldVenue = brooklynAdapter.lookupVenueManager(oldVenueId);
		final VenueManager newVenue = brooklynAdapter.lookupVenueManager(newVenueId);
		final ActorManager actor = brooklynAdapter.lookupActorManager(actorRef);
		if (oldVenue == null) {
			throw new TransitionUnsatisfiableException("Old venue "+oldVenueId+" not found");
		}
		if (newVenue == null) {
			throw new TransitionUnsatisfiableException("New venue "+newVenueId+" not found");
		}
		if (actor == null) {
			throw new TransitionUnsatisfiableException("Actor "+actorRef+" not found");
		}
		
		new TransitionLockExecutor(this)
				.writeLock(oldVenue, newVenue, actor)
				.execute(new Callable<Void>() {
					@Override
					public Void call() throws InterruptedException, TransitionUnsatisfiableException {
						if (actor.isTerminated()) {
							throw new TransitionUnsatisfiableException("Actor "+actorRef+" is terminated");
						}
						if (!oldVenue.hasActor(actorRef)) {
							throw new TransitionUnsatisfiableException("Actor "+actorRef+" not in venue "+oldVenue);
						}
						if (!newVenue.isRunning()) {
							throw new TransitionUnsatisfiableException("Target venue "+newVenue+" not running");
						}
						if (newVenue.isPlannedTerminating()) {
							throw new TransitionUnsatisfiableException("Target venue "+newVenue+" is planning to shut down");
						}
						// When old and new ids are equal the checks above still run, but nothing
						// is moved and the actor's recorded venue is left unchanged.
						if (!newVenueId.equals(oldVenueId)) {
							oldVenue.moveOutActor(getTransitionId(), actorRef, newVenueId);
							// Waiting at both venues on the same id means setVenueId runs only
							// after each venue has finished the transition.
							oldVenue.waitForTransition(getTransitionId());
							newVenue.waitForTransition(getTransitionId());
							actor.setVenueId(newVenueId);
						}
						return null;
					}});
    }

	@Override
	public String toString() {
		return String.format("ActorMigrationTransition(id=%s,%s,%s->%s)", getTransitionId(), actorRef, oldVenueId, newVenueId);
	}
}
