/*
 * Stands in for a venue manager in tests by forwarding actor, broker, metrics and lifecycle
 * commands to a VenueInboundControl, while keeping its own terminated, failed and
 * planned-terminating flags. A VenueTransitionTracker built for the venue's id is both the
 * listener handed out for the venue's outbound events and the object that waitForTransition blocks
 * on, so transitions started through the forwarded commands are awaited through it. Marking the
 * venue terminated or failed sets the local flag and then reports an exception to that tracker.
 * The lifecycle-listener methods and the synchronous move-in throw UnsupportedOperationException
 * instead of forwarding.
 */
package monterey.control.mockbrooklyn;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.VenueManager;
import monterey.control.VenueTransitionTracker;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.ActorLifecycleListener;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BrokerId;
import monterey.venue.management.NodeDescriptions;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundListener;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

public class VenueManagerForTesting
		extends AbstractMontereyManagerForTesting 
		implements VenueManager {

	private static final Logger LOG = new LoggerFactory().getLogger(VenueManagerForTesting.class);
	
	/**
	 * Read once from the inbound control in the constructor and never refreshed; getId and
	 * getVenueId both return it.
	 */
	private final VenueId venueId;
	/**
	 * Receives nearly every call on this manager; the constructor calls it at once, so a null
	 * control makes construction fail with a NullPointerException.
	 */
	private final VenueInboundControl inboundControl;
	private final VenueTransitionTracker venueTransitionTracker;
	
	/**
	 * The flags are volatile so that a value set by one thread, such as one marking the venue
	 * failed, is seen by isAlive and isRunning on other threads without locking.
	 */
	private volatile boolean terminated;
	/**
	 * Only stored here; ActorMigrationTransition reads it to refuse moving an actor into a venue
	 * that plans to shut down.
	 */
	private volatile boolean plannedTerminating;
	private volatile boolean failed;
	
	public VenueManagerForTesting(VenueInboundControl inboundControl) {
		this.inboundControl = inboundControl;
		this.venueId = inboundControl.getVenueId();
		this.venueTransitionTracker = new VenueTransitionTracker(venueId);
	}

	@Override
	public VenueOutboundListener getVenueOutboundListener() {
		return venueTransitionTracker;
	}

	@Override
	public void setTerminated() {
		// The flag is set before the tracker is told, so anything the tracker runs during
		// onVenueFailed already sees isTerminated() as true; termination reaches the tracker
		// through the same onVenueFailed call as a failure and differs only in the message.
		terminated = true;
		venueTransitionTracker.onVenueFailed(new Exception("Venue "+venueId+" terminated"));
	}

	@Override
	public boolean isFailed() {
		return failed;
	}

	@Override
	public void setFailed(Throwable cause) {
		// The given cause is kept as the reported exception's cause, whereas setTerminated passes
		// none.
		failed = true;
		venueTransitionTracker.onVenueFailed(new Exception("Venue "+venueId+" failed", cause));
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}
	
	@Override
	public void setPlannedTerminating(boolean val) {
		this.plannedTerminating = val;
	}
	
	@Override
	public boolean isPlannedTerminating() {
		return plannedTerminating;
	}

	@Override
	public boolean isAlive() {
		// The local flags are tested first and short-circuit, so a terminated or failed venue
		// never reaches the control; if isRunning asks the control and it throws, the error is
		// logged at debug level and the venue counts as not alive.
		try {
			return !isTerminated() && !isFailed() && isRunning();
		} catch (Exception e) {
			LOG.debug("Error checking if venue "+toString()+" is running; return false", e);
			return false;
		}
	}
	
	@Override
	public void waitForTransition(TransitionId transitionId) throws InterruptedException {
		venueTransitionTracker.waitForTransition(transitionId);
	}

	@Override
	public VenueId getId() {
		return venueId;
	}

	@Override
	public VenueId getVenueId() {
		return venueId;
	}

	@Override
	public boolean hasActor(ActorRef actorRef) {
		// Answered by the inbound control, not by local state, so it is unaffected by
		// setTerminated or setFailed.
		return inboundControl.hasActor(actorRef);
	}

	@Override
	public boolean isRunning() {
		// After setTerminated this is false without consulting the control; the failed flag is not
		// checked here, only in isAlive.
		return !terminated && inboundControl.isRunning();
	}

	@Override
	public Set<ActorRef> getActorRefs() {
		return inboundControl.getActorRefs();
	}

	@Override
	public Set<ActorRef> getActorsMatching(ActorSpec.ActorMovability movability) {
		return inboundControl.getActorsMatching(movability);
	}

	@Override
	public BrokerId getPrimaryBroker() {
		return inboundControl.getPrimaryBroker();
	}

	@Override
	public Collection<String> getActorIds() {
		return inboundControl.getActorIds();
	}

	@Override
	public ActorSpec getActorSpec(ActorRef actorRef) {
		return inboundControl.getActorSpec(actorRef);
	}

	@Override
	public ActorStatus getActorStatus(ActorRef actorRef) {
		return inboundControl.getActorStatus(actorRef);
	}

	@Override
	public Collection<BrokerId> getBrokers() {
		return inboundControl.getBrokers();
	}

	@Override
	public VenueMetrics getVenueMetrics() {
		return inboundControl.getVenueMetrics();
	}

	@Override
	public Map<ActorRef, ActorMetrics> getAllActorMetrics() {
		return inboundControl.getAllActorMetrics();
	}

	@Override
	public ActorMetrics getActorMetrics(ActorRef actorRef) {
		return inboundControl.getActorMetrics(actorRef);
	}

	@Override
	public NodeDescriptions.VenueDescription getVenueDescription() {
		return inboundControl.getVenueDescription();
	}

	@Override
	public void setMetricsNotificationPeriod(int periodMillis) {
		inboundControl.setMetricsNotificationPeriod(periodMillis);
	}

	@Override
	public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
		inboundControl.setActorMetricsMessageSourceCountingEnablement(enabled);
	}

	/**
	 * Starts the move under the caller's transition id; ActorMigrationTransition then waits on
	 * that same id at both the old and the new venue.
	 */
	@Override
	public void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId destinationVenue) {
		inboundControl.moveOutActor(transitionId, actorRef, destinationVenue);
	}

	@Override
	public void shutdown(TransitionId transitionId) {
		inboundControl.shutdown(transitionId);
	}

	@Override
	public void switchoverPrimaryBroker(TransitionId transitionId, BrokerId newBrokerId) throws InterruptedException {
		inboundControl.switchoverPrimaryBroker(transitionId, newBrokerId);		
	}

	@Override
	public void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
		inboundControl.terminateActor(transitionId, actorRef, force);
	}

	@Override
	public void addBroker(TransitionId transitionId, BrokerId brokerId) {
		inboundControl.addBroker(transitionId, brokerId);
	}

	@Override
	public void removeBroker(TransitionId transitionId, BrokerId brokerId) {
		inboundControl.removeBroker(transitionId, brokerId);
	}

	@Override
	public void setBrokerType(String brokerType, Map<String, String> properties) {
		inboundControl.setBrokerType(brokerType, properties);
	}

	@Override
	public void start(TransitionId transitionId) {
		inboundControl.start(transitionId);
	}

	@Override
	public ActorRef createActor(TransitionId transitionId, String strategy, ActorSpec spec) {
		// ActorAdditionTransition ignores the returned ref and instead waits on the sub-transition
		// id it passed in.
		return inboundControl.createActor(transitionId, strategy, spec);
	}

	@Override
	public void injectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef) {
		inboundControl.injectActorMessage(actorRef, payload, pseudoSenderRef);
	}

	@Override
	public ListenableFuture<ActorRef> asyncCreateActor(TransitionId transitionId, String strategy, ActorSpec spec) {
		return inboundControl.asyncCreateActor(transitionId, strategy, spec);
	}

	@Override
	public ListenableFuture<?> asyncInjectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef) {
		return inboundControl.asyncInjectActorMessage(actorRef, payload, pseudoSenderRef);
	}

	@Override
	public ListenableFuture<?> asyncMoveInActor(TransitionId transitionId, ActorHandoverState payload) {
		return inboundControl.asyncMoveInActor(transitionId, payload);
	}

	@Override
	public ListenableFuture<?> asyncTerminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
		return inboundControl.asyncTerminateActor(transitionId, actorRef, force);
	}

	@Override
	public ListenableFuture<?> asyncSwitchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId)
			throws InterruptedException {
		return inboundControl.asyncSwitchoverPrimaryBroker(transitionId, brokerId);
	}

	@Override
	public ListenableFuture<?> asyncAddBroker(TransitionId transitionId, BrokerId brokerId) {
		return inboundControl.asyncAddBroker(transitionId, brokerId);
	}

	@Override
	public ListenableFuture<?> asyncRemoveBroker(TransitionId transitionId, BrokerId brokerId) {
		return inboundControl.asyncRemoveBroker(transitionId, brokerId);
	}

	public void addActorLifecycleListener(ActorLifecycleListener listener) {
		throw new UnsupportedOperationException();
	}

	public void removeActorLifecycleListener(ActorLifecycleListener listener) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only asyncMoveInActor is forwarded; this blocking form throws.
	 */
	public void moveInActor(TransitionId transitionId, ActorHandoverState payload) {
		throw new UnsupportedOperationException();
	}

}
