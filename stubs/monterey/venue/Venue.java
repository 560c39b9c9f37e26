// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.venue;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.ActorHandoverState;
import monterey.venue.management.ActorStatus;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.NodeDescriptions;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundControl;
import monterey.venue.management.VenueOutboundListener;
import monterey.venue.management.metrics.ActorMetrics;
import monterey.venue.management.metrics.VenueMetrics;

/**
 * A venue that hosts actors in memory and takes actors moved to it from its queue on its admin's
 * broker, the queue named by its id. Each command reports its transition to the listeners once its
 * effect is in place; the async commands do the same work and return a completed future.
 * <p>
 * Moves of one venue run on several threads at once: the actors are kept in concurrent maps, and
 * the JMS session is used under {@link #jmsLock}, which the receiving side never takes (Mockrunner
 * delivers on the sender's thread).
 */
public class Venue implements VenueInboundControl {

    private static final Logger LOG = new LoggerFactory().getLogger(Venue.class);

    public static Builder builder(VenueId id) {
        return new Builder(id);
    }

    public static class Builder {
        private final VenueId id;
        private JmsAdmin jmsAdmin;
        private ActorFactoryRegistry actorFactoryRegistry = new ActorFactoryRegistry();

        private Builder(VenueId id) {
            this.id = Preconditions.checkNotNull(id, "id");
        }

        public Builder jmsAdmin(JmsAdmin val) {
            this.jmsAdmin = val;
            return this;
        }

        public Builder actorFactoryRegistry(ActorFactoryRegistry val) {
            this.actorFactoryRegistry = val;
            return this;
        }

        public Venue build() {
            return new Venue(this);
        }
    }

    private final VenueId id;
    private final JmsAdmin jmsAdmin;
    private final ActorFactoryRegistry actorFactoryRegistry;
    private final Map<ActorRef, ActorSpec> actorSpecs = new ConcurrentHashMap<ActorRef, ActorSpec>();
    private final Map<ActorRef, Object> actors = new ConcurrentHashMap<ActorRef, Object>();
    private final List<VenueOutboundListener> listeners = new CopyOnWriteArrayList<VenueOutboundListener>();
    private final Set<BrokerId> brokers = new CopyOnWriteArraySet<BrokerId>();
    private volatile BrokerId primaryBroker;
    private volatile VenueOutboundControl outboundControl;
    private volatile boolean running;

    private final Object jmsLock = new Object();
    private Connection connection;
    private Session session;
    private MessageProducer producer;

    private Venue(Builder builder) {
        this.id = builder.id;
        this.jmsAdmin = Preconditions.checkNotNull(builder.jmsAdmin, "jmsAdmin");
        this.actorFactoryRegistry = Preconditions.checkNotNull(builder.actorFactoryRegistry, "actorFactoryRegistry");
        this.primaryBroker = jmsAdmin.getId();
        this.brokers.add(primaryBroker);
    }

    public VenueId getId() {
        return id;
    }

    public VenueInboundControl getInboundControl() {
        return this;
    }

    public void setVenueOutboundControl(VenueOutboundControl val) {
        this.outboundControl = val;
    }

    public void addVenueOutboundListener(VenueOutboundListener listener) {
        listeners.add(listener);
    }

    /**
     * Starts listening for actors moved to this venue; a second start does nothing.
     */
    public void start() {
        synchronized (jmsLock) {
            if (running) {
                return;
            }
            try {
                connection = jmsAdmin.getConnectionFactory().createConnection();
                session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createConsumer(jmsAdmin.getQueue(id.getId())).setMessageListener(new MessageListener() {
                    @Override
                    public void onMessage(Message message) {
                        try {
                            ActorHandoverState handover = (ActorHandoverState) ((ObjectMessage) message).getObject();
                            asyncMoveInActor(handover.getTransitionId(), handover);
                        } catch (JMSException e) {
                            throw new IllegalStateException("Venue "+id+" cannot read handover message", e);
                        }
                    }
                });
                producer = session.createProducer(null);
                connection.start();
                running = true;
            } catch (JMSException e) {
                throw new IllegalStateException("Venue "+id+" cannot start", e);
            }
        }
        LOG.info("Venue %s started", id);
    }

    @Override
    public void start(TransitionId transitionId) {
        start();
        completed(transitionId);
    }

    /**
     * Drops the actors and closes the connection; shutting down a venue that is down does nothing
     * more.
     */
    @Override
    public void shutdown(TransitionId transitionId) {
        synchronized (jmsLock) {
            running = false;
            actorSpecs.clear();
            actors.clear();
            if (connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    LOG.warn(e, "Error closing connection of venue %s", id);
                }
                connection = null;
            }
        }
        completed(transitionId);
    }

    @Override
    public VenueId getVenueId() {
        return id;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean hasActor(ActorRef actorRef) {
        return actorSpecs.containsKey(actorRef);
    }

    @Override
    public Set<ActorRef> getActorRefs() {
        return ImmutableSet.copyOf(actorSpecs.keySet());
    }

    @Override
    public Set<ActorRef> getActorsMatching(ActorSpec.ActorMovability movability) {
        ImmutableSet.Builder<ActorRef> result = ImmutableSet.builder();
        for (Map.Entry<ActorRef, ActorSpec> entry : actorSpecs.entrySet()) {
            if (entry.getValue().getMovability() == movability) {
                result.add(entry.getKey());
            }
        }
        return result.build();
    }

    @Override
    public Collection<String> getActorIds() {
        ImmutableList.Builder<String> result = ImmutableList.builder();
        for (ActorRef actorRef : actorSpecs.keySet()) {
            result.add(actorRef.getId());
        }
        return result.build();
    }

    @Override
    public ActorSpec getActorSpec(ActorRef actorRef) {
        return actorSpecs.get(actorRef);
    }

    @Override
    public BrokerId getPrimaryBroker() {
        return primaryBroker;
    }

    @Override
    public Collection<BrokerId> getBrokers() {
        return ImmutableList.copyOf(brokers);
    }

    /**
     * @throws IllegalArgumentException if the registry has no factory for the strategy
     */
    @Override
    public ActorRef createActor(TransitionId transitionId, String strategy, ActorSpec spec) {
        Object actor = actorFactoryRegistry.getFactory(strategy).newActor(spec);
        ActorRef actorRef = new BasicActorRef(spec.getId());
        actors.put(actorRef, actor);
        actorSpecs.put(actorRef, spec);
        completed(transitionId);
        return actorRef;
    }

    /**
     * Sends the actor to the destination venue's queue, where that venue moves it in.
     */
    @Override
    public void moveOutActor(TransitionId transitionId, ActorRef actorRef, VenueId destinationVenue) {
        ActorSpec spec = actorSpecs.get(actorRef);
        Preconditions.checkArgument(spec != null, "Actor %s not in venue %s", actorRef, id);
        ActorHandoverState handover = new ActorHandoverState(transitionId, actorRef, spec, (Serializable) actors.get(actorRef));
        synchronized (jmsLock) {
            Preconditions.checkState(running, "Venue %s not running", id);
            try {
                producer.send(jmsAdmin.getQueue(destinationVenue.getId()), session.createObjectMessage(handover));
            } catch (JMSException e) {
                throw new IllegalStateException("Venue "+id+" cannot send actor "+actorRef+" to "+destinationVenue, e);
            }
        }
        actorSpecs.remove(actorRef);
        actors.remove(actorRef);
        completed(transitionId);
    }

    @Override
    public ListenableFuture<?> asyncMoveInActor(TransitionId transitionId, ActorHandoverState payload) {
        actors.put(payload.getActorRef(), payload.getActor());
        actorSpecs.put(payload.getActorRef(), payload.getActorSpec());
        completed(transitionId);
        return Futures.immediateVoidFuture();
    }

    @Override
    public void terminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
        actorSpecs.remove(actorRef);
        actors.remove(actorRef);
        completed(transitionId);
    }

    @Override
    public void addBroker(TransitionId transitionId, BrokerId brokerId) {
        brokers.add(brokerId);
        completed(transitionId);
    }

    @Override
    public void removeBroker(TransitionId transitionId, BrokerId brokerId) {
        brokers.remove(brokerId);
        completed(transitionId);
    }

    @Override
    public void switchoverPrimaryBroker(TransitionId transitionId, BrokerId newBrokerId) {
        primaryBroker = newBrokerId;
        completed(transitionId);
    }

    @Override
    public ListenableFuture<ActorRef> asyncCreateActor(TransitionId transitionId, String strategy, ActorSpec spec) {
        return Futures.immediateFuture(createActor(transitionId, strategy, spec));
    }

    @Override
    public ListenableFuture<?> asyncTerminateActor(TransitionId transitionId, ActorRef actorRef, boolean force) {
        terminateActor(transitionId, actorRef, force);
        return Futures.immediateVoidFuture();
    }

    @Override
    public ListenableFuture<?> asyncSwitchoverPrimaryBroker(TransitionId transitionId, BrokerId brokerId) {
        switchoverPrimaryBroker(transitionId, brokerId);
        return Futures.immediateVoidFuture();
    }

    @Override
    public ListenableFuture<?> asyncAddBroker(TransitionId transitionId, BrokerId brokerId) {
        addBroker(transitionId, brokerId);
        return Futures.immediateVoidFuture();
    }

    @Override
    public ListenableFuture<?> asyncRemoveBroker(TransitionId transitionId, BrokerId brokerId) {
        removeBroker(transitionId, brokerId);
        return Futures.immediateVoidFuture();
    }

    private void completed(TransitionId transitionId) {
        for (VenueOutboundListener listener : listeners) {
            listener.onTransitionCompleted(transitionId);
        }
    }

    @Override
    public ActorStatus getActorStatus(ActorRef actorRef) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VenueMetrics getVenueMetrics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<ActorRef, ActorMetrics> getAllActorMetrics() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ActorMetrics getActorMetrics(ActorRef actorRef) {
        throw new UnsupportedOperationException();
    }

    @Override
    public NodeDescriptions.VenueDescription getVenueDescription() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMetricsNotificationPeriod(int periodMillis) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setActorMetricsMessageSourceCountingEnablement(boolean enabled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBrokerType(String brokerType, Map<String, String> properties) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void injectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<?> asyncInjectActorMessage(ActorRef actorRef, Serializable payload, ActorRef pseudoSenderRef) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return "Venue("+id+")";
    }
}
