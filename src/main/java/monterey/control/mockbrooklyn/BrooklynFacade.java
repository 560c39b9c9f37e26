/*
 * Keeps in-memory registries of venues, brokers and actors together with manager objects built for
 * them, and serves them through the BrooklynAdapter lookups. Callers register components with the
 * add methods and drop them with remove. add creates a VenueManagerForTesting,
 * BrokerManagerForTesting or ActorManagerForTesting and stores it beside the raw Venue or Broker.
 * Every registry is a ConcurrentHashMap, so lookups can run while other threads add or remove, and
 * the lookupAll methods return immutable copies taken at call time. The facade also owns a cached
 * thread pool, handed out by getExecutor and stopped by tearDown, and a
 * SimpleReconfigurationPolicy built over this facade.
 */
package monterey.control.mockbrooklyn;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ActorManager;
import monterey.control.BrokerManager;
import monterey.control.BrooklynAdapter;
import monterey.control.GroupManager;
import monterey.control.ReconfigurationPolicy;
import monterey.control.TransitionLock;
import monterey.control.VenueManager;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.Venue;
import monterey.venue.jms.spi.Broker;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

public class BrooklynFacade implements BrooklynAdapter {

    private static final Logger LOG = new LoggerFactory().getLogger(BrooklynFacade.class);
    
    /**
     * The venue and broker group managers have their mutexes reported by dumpOfLockers alongside
     * the per-component locks.
     */
    private final GroupManager venueGroupManager = new GroupManager("venues"); 
    private final GroupManager brokerGroupManager = new GroupManager("brokers"); 
    /**
     * Manager maps keyed by id. add fills a venue or broker manager together with its raw entry in
     * venues or brokers, and remove clears them together, but they are separate maps, so the two
     * updates are not atomic as a pair.
     */
    private final Map<VenueId, VenueManager> venueManagers = new ConcurrentHashMap<VenueId, VenueManager>();
    private final Map<BrokerId, BrokerManager> brokerManagers = new ConcurrentHashMap<BrokerId, BrokerManager>();
    private final Map<ActorRef, ActorManager> actorManagers = new ConcurrentHashMap<ActorRef, ActorManager>();
    /**
     * A cached pool starts threads on demand and reuses idle ones, so many migrations submitted at
     * once run concurrently rather than queueing.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * The policy is handed this facade as its adapter.
     */
    private final ReconfigurationPolicy reconfigurationPolicy = new SimpleReconfigurationPolicy(this); 

    /**
     * Raw components kept beside their managers. lookupAllVenueIds and lookupAllBrokerIds read
     * these maps, not the manager maps.
     */
    private final Map<VenueId, Venue> venues = new ConcurrentHashMap<VenueId, Venue>();
    private final Map<BrokerId, Broker> brokers = new ConcurrentHashMap<BrokerId, Broker>();

    /**
     * shutdownNow interrupts running tasks and drops queued ones, and the executor rejects any
     * later submission.
     */
    public void tearDown() {
        executor.shutdownNow();
    }
    
    @Override public GroupManager getVenueGroupManager() {
        return venueGroupManager;
    }
    
    @Override public GroupManager getBrokerGroupManager() {
        return brokerGroupManager;
    }
    
    @Override public VenueManager lookupVenueManager(VenueId venueId) {
        return venueManagers.get(venueId);
    }
    
    @Override public BrokerManager lookupBrokerManager(BrokerId brokerId) {
        return brokerManagers.get(brokerId);
    }

    @Override public ActorManager lookupActorManager(ActorRef actorRef) {
        return actorManagers.get(actorRef);
    }

    /**
     * Builds an insertion-ordered map following the input order. An unregistered id maps to null
     * instead of being left out, which is why VenueFailedTransition checks the values for null.
     * Duplicate ids collapse into one entry.
     */
    @Override public Map<ActorRef, ActorManager> lookupActorManagers(Collection<ActorRef> actorRefs) {
        Map<ActorRef, ActorManager> result = new LinkedHashMap<ActorRef, ActorManager>();
        for (ActorRef actorRef : actorRefs) {
            result.put(actorRef, lookupActorManager(actorRef));
        }
        return result;
    }

    @Override public Map<VenueId, VenueManager> lookupVenueManagers(Collection<VenueId> venueIds) {
        Map<VenueId, VenueManager> result = new LinkedHashMap<VenueId, VenueManager>();
        for (VenueId venueId : venueIds) {
            result.put(venueId, lookupVenueManager(venueId));
        }
        return result;
    }

    @Override public Map<BrokerId, BrokerManager> lookupBrokerManagers(Collection<BrokerId> brokerIds) {
        Map<BrokerId, BrokerManager> result = new LinkedHashMap<BrokerId, BrokerManager>();
        for (BrokerId brokerId : brokerIds) {
            result.put(brokerId, lookupBrokerManager(brokerId));
        }
        return result;
    }

    /**
     * ImmutableMap.copyOf takes a snapshot, so managers added or removed afterwards do not show in
     * the returned map.
     */
    @Override public Map<ActorRef, ActorManager> lookupAllActorManagers() {
        return ImmutableMap.copyOf(actorManagers);
    }

    @Override public Map<VenueId, VenueManager> lookupAllVenueManagers() {
        return ImmutableMap.copyOf(venueManagers);
    }

    @Override public Map<BrokerId, BrokerManager> lookupAllBrokerManagers() {
        return ImmutableMap.copyOf(brokerManagers);
    }

    @Override public Collection<BrokerId> lookupAllBrokerIds() {
        return ImmutableSet.copyOf(brokers.keySet());
    }

    @Override public Collection<VenueId> lookupAllVenueIds() {
        return ImmutableSet.copyOf(venues.keySet());
    }

    /**
     * Actors have no raw registry here, so their refs come from the manager map.
     */
    @Override public Collection<ActorRef> lookupAllActorRefs() {
        return ImmutableSet.copyOf(actorManagers.keySet());
    }

    @Override public ExecutorService getExecutor() {
        return executor;
    }

    @Override public ReconfigurationPolicy getReconfigurationPolicy() {
        return reconfigurationPolicy;
    }

    
    /**
     * This overload has no parameters and is not part of the interface; it returns the managers
     * themselves as a snapshot set.
     */
    public Collection<VenueManager> lookupVenueManagers() {
        return ImmutableSet.copyOf(venueManagers.values());
    }
    
    public Broker lookupBroker(BrokerId brokerId) {
        return brokers.get(brokerId);
    }
    
    public Venue lookupVenue(VenueId venueId) {
        return venues.get(venueId);
    }
    
    /**
     * Iterators.cycle restarts iteration of the given iterable after each pass, and hasNext turns
     * false only when a whole pass yields nothing.
     */
    public Iterator<VenueId> getCyclicLiveVenueIdIterator() {
        return Iterators.cycle(
                new FilteringSet<VenueId>(venueManagers.keySet(), new Predicate<VenueId>() {
                        @Override public boolean apply(VenueId input) {
                            VenueManager venueManager = venueManagers.get(input);
                            // note:  if venue has terminated fully then brooklyn
                            // will not even have the venueManager in its list
                            boolean terminated = venueManager == null || !venueManager.isRunning();
                            boolean plannedTerminating = venueManager != null && venueManager.isPlannedTerminating();
                            return (!(terminated || plannedTerminating));
                        }
                }));
    }

    /**
     * Unlike the venue iterator, this one applies no liveness filter, so stopped brokers still
     * come round.
     */
    public Iterator<BrokerId> getCyclicBrokerIdIterator() {
        return Iterators.cycle(brokerManagers.keySet());
    }

    /**
     * A venue counts as live when its inbound control is running. The result is a copy wrapped
     * read-only, so later registry changes do not alter it.
     */
    public Map<VenueId, Venue> getLiveVenues() {
        Map<VenueId, Venue> result = new LinkedHashMap<VenueId, Venue>();
        for (Venue venue : venues.values()) {
            if (venue.getInboundControl().isRunning()) {
                result.put(venue.getId(), venue);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public Map<BrokerId, Broker> getLiveBrokers() {
        Map<BrokerId, Broker> result = new LinkedHashMap<BrokerId, Broker>();
        for (Broker broker : brokers.values()) {
            if (broker.isStarted()) {
                result.put(broker.getId(), broker);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Live means the actor manager does not report itself terminated; the result is a read-only
     * copy of the refs.
     */
    public Set<ActorRef> getLiveActorRefs() {
        Set<ActorRef> result = new LinkedHashSet<ActorRef>();
        for (ActorManager actorManager : actorManagers.values()) {
            if (!actorManager.isTerminated()) {
                result.add(actorManager.getId());
            }
        }
        return Collections.unmodifiableSet(result);
    }
    
    /**
     * The manager is stored under the id it reports and the venue under the venue's own id. Adding
     * again with the same id replaces both entries, but the listener attached for the earlier
     * manager stays on the earlier venue object.
     */
    public void add(Venue venue) {
        VenueManager venueManager = new VenueManagerForTesting(venue.getInboundControl());
        venueManagers.put(venueManager.getId(), venueManager);
        venues.put(venue.getId(), venue);
        
        // Pass through events (e.g. for actor creation)
        venue.addVenueOutboundListener(venueManager.getVenueOutboundListener());
    }

    /**
     * Actors are registered as managers only, with no raw object kept, and re-adding the same ref
     * replaces its manager.
     */
    public void add(ActorRef actorRef, ActorSpec actorSpec) {
        ActorManager actorManager = new ActorManagerForTesting(actorRef, actorSpec);
        actorManagers.put(actorRef, actorManager);
    }
    
    public void add(Broker broker) {
        BrokerManager brokerManager = new BrokerManagerForTesting(broker.getId());
        brokerManagers.put(broker.getId(), brokerManager);
        brokers.put(broker.getId(), broker);
    }
    
    /**
     * Removing an unknown id does nothing. A null id throws NullPointerException, as
     * ConcurrentHashMap does not accept null keys.
     */
    public void remove(ActorRef actorRef) {
        actorManagers.remove(actorRef);
    }

    public void remove(VenueId id) {
        venueManagers.remove(id);
        venues.remove(id);
    }

    public void remove(BrokerId id) {
        brokerManagers.remove(id);
        brokers.remove(id);
    }

    /**
     * Lists only the locks whose getLocker is non-null, each as one line of entrants and queue.
     * When nothing is held, the logged message is just the "Lockers:" header.
     */
    public void dumpOfLockers() {
        StringBuilder msg = new StringBuilder("Lockers:");
        if (venueGroupManager.mutex().getLocker() != null) {
            msg.append("\n\tVenueGroup: locker="+venueGroupManager.mutex().getEntrants()+"; queue="+venueGroupManager.mutex().getQueue());
        }
        if (brokerGroupManager.mutex().getLocker() != null) {
            msg.append("\n\tBrokerGroup: locker="+brokerGroupManager.mutex().getEntrants()+"; queue="+brokerGroupManager.mutex().getQueue());
        }
        for (VenueManager venueManager : venueManagers.values()) {
            TransitionLock lock = venueManager.mutex();
            if (lock.getLocker() != null) {
                msg.append("\n\tVenue "+venueManager.getId()+": locker="+lock.getEntrants()+"; queue="+lock.getQueue());
            }
        }
        for (BrokerManager brokerManager : brokerManagers.values()) {
            TransitionLock lock = brokerManager.mutex();
            if (lock.getLocker() != null) {
                msg.append("\n\tBroker "+brokerManager.getId()+": locker="+lock.getEntrants()+"; queue="+lock.getQueue());
            }
        }
        for (ActorManager actorManager : actorManagers.values()) {
            TransitionLock lock = actorManager.mutex();
            if (lock.getLocker() != null) {
                msg.append("\n\tActor "+actorManager.getId()+": locker="+lock.getEntrants()+"; queue="+lock.getQueue());
            }
        }
        LOG.info(msg.toString());
    }
}
