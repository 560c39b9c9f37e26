package monterey.control;

import java.util.Collection;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

public interface ReconfigurationPolicy {
 
    /**
     * Decides if we should move the actor to a different venue; if so, the new venue is returned.
     * Otherwise return the old venue id, or null if no venue should be allocated to the given actor.
     */
    VenueId chooseNewVenue(ActorRef actorRef, VenueId currentVenueId);
    
    /**
     * Batch form of chooseNewVenue, for actors that share one current venue.
     */
    Map<ActorRef, VenueId> chooseNewVenues(Collection<ActorRef> actorRefs, VenueId currentVenueId);
    
    BrokerId chooseNewPrimaryBroker(VenueId venueId, BrokerId currentPrimaryBrokerId);

    /**
     * Unlike chooseNewPrimaryBroker, this takes no current broker to compare against.
     */
    BrokerId choosePrimaryBroker(VenueId venueId);
    
    /**
     * Overloaded by ActorSpec and ActorRef; passing null needs a cast to choose one.
     */
    VenueId chooseVenueForNewActor(ActorSpec actorSpec);

    VenueId chooseVenueForNewActor(ActorRef actorRef);
}
