package monterey.control.mockbrooklyn;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ReconfigurationPolicy;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/**
 * Round-robin placement over the facade's live venues and its brokers. The facade's iterators are
 * fetched on first use, as the facade creates this policy while it is still being built.
 */
public class SimpleReconfigurationPolicy implements ReconfigurationPolicy {

    private final BrooklynFacade brooklynFacade;

    /**
     * Both are null until first use and guarded by this through the synchronized public methods.
     */
    private Iterator<VenueId> venueIds;
    private Iterator<BrokerId> brokerIds;

    public SimpleReconfigurationPolicy(BrooklynFacade brooklynFacade) {
        this.brooklynFacade = Preconditions.checkNotNull(brooklynFacade, "brooklynFacade");
    }

    /**
     * The next live venue, which may be the current one (then the migration is a no-op); null
     * when no venue is live.
     */
    @Override
    public synchronized VenueId chooseNewVenue(ActorRef actorRef, VenueId currentVenueId) {
        return nextVenue();
    }

    @Override
    public synchronized Map<ActorRef, VenueId> chooseNewVenues(Collection<ActorRef> actorRefs, VenueId currentVenueId) {
        Map<ActorRef, VenueId> result = new LinkedHashMap<ActorRef, VenueId>();
        for (ActorRef actorRef : actorRefs) {
            // Each actor takes the next venue in turn, so a batch is spread round-robin;
            // LinkedHashMap keeps the input order.
            result.put(actorRef, chooseNewVenue(actorRef, currentVenueId));
        }
        return result;
    }

    /**
     * The next broker other than the current one; null when there is none.
     */
    @Override
    public synchronized BrokerId chooseNewPrimaryBroker(VenueId venueId, BrokerId currentPrimaryBrokerId) {
        BrokerId result = nextBroker();
        // One retry steps past the current broker: with brokers x and y and current x, a call that
        // lands on x moves on to y.
        if (result != null && result.equals(currentPrimaryBrokerId)) {
            result = nextBroker();
        }
        // With one broker that is already current, the retry returns it again, so null is returned
        // instead.
        return (result == null || result.equals(currentPrimaryBrokerId)) ? null : result;
    }

    @Override
    public synchronized BrokerId choosePrimaryBroker(VenueId venueId) {
        // There is no current broker to avoid here, so the next one is taken as it is.
        return nextBroker();
    }

    @Override
    public synchronized VenueId chooseVenueForNewActor(ActorSpec actorSpec) {
        return nextVenue();
    }

    @Override
    public synchronized VenueId chooseVenueForNewActor(ActorRef actorRef) {
        return nextVenue();
    }

    private VenueId nextVenue() {
        if (venueIds == null) {
            venueIds = brooklynFacade.getCyclicLiveVenueIdIterator();
        }
        // An empty iterator means no live venue. The iterator is kept, so later calls go on from
        // where the last one stopped.
        return venueIds.hasNext() ? venueIds.next() : null;
    }

    private BrokerId nextBroker() {
        if (brokerIds == null) {
            brokerIds = brooklynFacade.getCyclicBrokerIdIterator();
        }
        return brokerIds.hasNext() ? brokerIds.next() : null;
    }
}
