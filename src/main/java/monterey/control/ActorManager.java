/*
 * Interface for the manager of one actor, exposing its reference, spec and current venue (which
 * can be changed), plus planned-termination and terminated flags; its id is narrowed to the
 * ActorRef.
 */
package monterey.control;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.VenueId;

public interface ActorManager extends AbstractMontereyManager {
    ActorRef getId();
    ActorRef getActorRef();
    ActorSpec getActorSpec();
    VenueId getVenueId();
    void setVenueId(VenueId venueId);
    
    boolean isPlannedTerminating();
    void setPlannedTerminating(boolean val);

    boolean isTerminated();
    void setTerminated();
}
