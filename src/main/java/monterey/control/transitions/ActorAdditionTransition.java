/*
 * Creates a new actor in a venue: either the one given to the constructor or, when none is given,
 * venues chosen one after another by the reconfiguration policy. doExecute write-locks the actor's
 * manager for the whole attempt, and each attempt in createActor also write-locks the venue and
 * actor, checks the venue is running, asks it to create the actor under a fresh sub-transition id,
 * waits for that sub-transition and then records the venue on the actor manager. The actor's
 * manager must already exist, since a missing one makes the transition unsatisfiable.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ActorManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.Throwables2;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

public class ActorAdditionTransition extends Transition {

	private static final Logger LOG = new LoggerFactory().getLogger(VenueShutdownTransition.class);
	
	private final String strategy;
	private final ActorSpec spec;
	private final VenueId venueId;
	/**
	 * Built from the spec's id at construction, so the ref names the actor before it exists in any
	 * venue; a spec without an id fails construction.
	 */
	private final ActorRef actorRef;
	
	public ActorAdditionTransition(String strategy, ActorSpec spec) {
		this.strategy = Preconditions.checkNotNull(strategy, "strategy");
		this.spec = Preconditions.checkNotNull(spec, "spec");
		this.actorRef = new BasicActorRef(Preconditions.checkNotNull(spec.getId(), "spec.id"));
		// Null means any venue; doExecute then lets the policy choose.
		this.venueId = null;
	}
	
	public ActorAdditionTransition(String strategy, ActorSpec spec, VenueId venueId) {
		this.strategy = Preconditions.checkNotNull(strategy, "strategy");
		this.spec = Preconditions.checkNotNull(spec, "spec");
		this.actorRef = new BasicActorRef(Preconditions.checkNotNull(spec.getId(), "spec.id"));
		this.venueId = Preconditions.checkNotNull(venueId, "venueId");
	}
	
	@Override
	protected void doExecute() throws Exception {
		final ActorManager actor = brooklynAdapter.lookupActorManager(actorRef);
		// Fetched outside the lock and used only when no venue was given.
		final ReconfigurationPolicy reconfigurationPolicy = brooklynAdapter.getReconfigurationPolicy();
		
		if (actor == null) {
			throw new TransitionUnsatisfiableException("Actor "+actorRef+" not found");
		}
		
		// Without an explicit venue, keep asking the policy for one until creation succeeds
		new TransitionLockExecutor(this)
				.writeLock(actor)
				.execute(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						if (venueId != null) {
							createActor(venueId);
						} else {
							boolean created = false;
							Set<VenueId> tried = new HashSet<VenueId>();
							do { 
								VenueId venueIdToUse = reconfigurationPolicy.chooseVenueForNewActor(actorRef);
								// A venue chosen a second time ends the loop, so retries are
								// bounded by the number of distinct venues the policy returns;
								// e.g. the policy returns A, creation in A fails as unsatisfiable,
								// the policy returns A again and the transition fails naming A.
								if (!tried.add(venueIdToUse)) {
									throw new TransitionUnsatisfiableException("No usable venue for actor "+actorRef+"; "+venueIdToUse+" was tried already");
								}
								try {
									createActor(venueIdToUse);
									created = true;
								} catch (Exception e) {
									// Only an unsatisfiable cause anywhere in the chain leads to
									// another try; any other error stops the loop, and so does a
									// venue that the policy chooses again.
									if (Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class) != null) {
										LOG.warn(e, "Incompatible change when creating actor %s in auto-selected venue %s; will try again...", actorRef, venueIdToUse);
									} else {
										throw e;
									}
								}
							} while (!created);
						}
						return null;
					}});
	}

	private void createActor(final VenueId venueId) throws Exception {
		final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
		// Looked up again on each attempt and checked for null before any lock is taken.
		final ActorManager actor = brooklynAdapter.lookupActorManager(actorRef);
		if (venue == null) {
			throw new TransitionUnsatisfiableException("Venue "+venueId+" not found");
		}
		if (actor == null) {
			throw new TransitionUnsatisfiableException("Actor "+actorRef+" not found");
		}
		new TransitionLockExecutor(this)
				.writeLock(venue, actor)
				.execute(new Callable<Void>() {
					@Override
					public Void call() throws InterruptedException, TransitionUnsatisfiableException {
						// Checked after the locks are taken rather than at lookup time.
						if (!venue.isRunning()) {
							throw new TransitionUnsatisfiableException("Target venue "+venue+" not running");
						}
						// Each attempt gets its own sub-transition id, and waitForTransition
						// blocks on it before setVenueId, so the actor manager points at a venue
						// only after creation there has completed.
						TransitionId subTransitionId = newSubTransitionId();
						venue.createActor(subTransitionId, strategy, spec);
						venue.waitForTransition(subTransitionId);
						actor.setVenueId(venueId);
						return null;
					}});
	}

	public ActorRef getActorRef() {
		return actorRef;
	}

	@Override
	public String toString() {
		return String.format("ActorAdditonTransition(id=%s,ref=%s,venue=%s)", getTransitionId(), actorRef, (venueId != null) ? venueId.getId() : "any");
	}
}
