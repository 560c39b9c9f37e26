/*
 * Divides control of a venue into queries on its state, commands that carry a TransitionId, and
 * asynchronous forms of most commands that return a ListenableFuture. Moving an actor out has only
 * a synchronous form, and moving one in has only an asynchronous one, which takes an
 * ActorHandoverState rather than a ref. injectActorMessage and its async form carry no
 * TransitionId, so the listener contract above does not cover them.
 */
package monterey.venue.management;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * The commands and queries the control plane sends to a venue. A command that takes a
 * TransitionId reports it to the venue's {@link VenueOutboundListener}s once its effect is in
 * place.
 */
public interface VenueInboundControl {

    VenueId getVenueId();

    boolean isRunning();

    boolean hasActor(ActorRef actorRef);

    Set<ActorRef> getActorRefs();

    Set<ActorRef> getActorsMatching(ActorSpec.ActorMovability movability);

    Collection<String> getActorIds();

    ActorSpec getActorSpec(ActorRef actorRef);

    ActorStatus getActorStatus(ActorRef actorRef);

    BrokerId getPrimaryBroker();

    Collection<BrokerId> getBrokers();

    VenueMetrics getVenueMetrics();

    Map<ActorRef, ActorMetrics> getAllActorMetrics();

    ActorMetrics getActorMetrics(ActorRef actorRef);

    NodeDescriptions.VenueDescription getVenueDescription();

    void setMetricsNotificationPeriod(int periodMillis);

    void setActorMetricsMessageSourceCountingEnablement(boolean enabled);

    void setBrokerType(String brokerType, Map<String, String> properties);

    void start(TransitionId transitionId);

    void shutdown(TransitionId transitionId);

    /**
     * Unlike the other commands, this returns a value: the new actor's ref, which the async form
     * delivers through its future instead.
     */
    ActorRef createActor(TransitionId transitionId, String strategy, ActorSpec spec);

    void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId destinationVenue);

    void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force);

    void addBroker(TransitionId transitionId, BrokerId brokerId);

    void removeBroker(TransitionId transitionId, BrokerId brokerId);

    /**
     * This is the only synchronous command that declares InterruptedException, so callers must
     * handle interruption here; its async form declares it too.
     */
    void switchoverPrimaryBroker(TransitionId transitionId, BrokerId newBrokerId) throws InterruptedException;

    void injectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef);

    ListenableFuture<ActorRef> asyncCreateActor(TransitionId transitionId, String strategy, ActorSpec spec);

    ListenableFuture<?> asyncInjectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef);

    ListenableFuture<?> asyncMoveInActor(TransitionId transitionId, ActorHandoverState payload);

    ListenableFuture<?> asyncTerminateActor(TransitionId transitionId, ActorRef actorRef, boolean force);

    ListenableFuture<?> asyncSwitchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) throws InterruptedException;

    ListenableFuture<?> asyncAddBroker(TransitionId transitionId, BrokerId brokerId);

    ListenableFuture<?> asyncRemoveBroker(TransitionId transitionId, BrokerId brokerId);
}
