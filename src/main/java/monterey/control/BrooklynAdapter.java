/*
 * Declares how control code reaches the managers of venues, brokers and actors, one by id, in
 * batches or all at once. It also provides the venue and broker group managers, a shared executor
 * for running work and the reconfiguration policy.
 */
package monterey.control;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import monterey.actor.ActorRef;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

public interface BrooklynAdapter {

    GroupManager getVenueGroupManager();
    
    GroupManager getBrokerGroupManager();
    
    VenueManager lookupVenueManager(VenueId venueId);
    
    BrokerManager lookupBrokerManager(BrokerId brokerId);

    ActorManager lookupActorManager(ActorRef actorId);

    /**
     * Batch lookups return a map keyed by the ids passed in. The interface does not say what an
     * unknown id maps to.
     */
    Map<ActorRef, ActorManager> lookupActorManagers(Collection<ActorRef> id);

    Map<VenueId, VenueManager> lookupVenueManagers(Collection<VenueId> id);

    Map<BrokerId, BrokerManager> lookupBrokerManagers(Collection<BrokerId> id);
    
    Map<ActorRef, ActorManager> lookupAllActorManagers();

    Map<VenueId, VenueManager> lookupAllVenueManagers();

    Map<BrokerId, BrokerManager> lookupAllBrokerManagers();

    ExecutorService getExecutor();

    ReconfigurationPolicy getReconfigurationPolicy();

    /**
     * The id collections are declared apart from the manager maps, so an implementation may take
     * ids from a different source than its managers.
     */
    Collection<BrokerId> lookupAllBrokerIds();

    Collection<VenueId> lookupAllVenueIds();

    Collection<ActorRef> lookupAllActorRefs();
    
}
