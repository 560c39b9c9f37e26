/*
 * Interface that adds lifecycle state to the venue inbound-control contract: planned-termination,
 * alive, terminated and failed flags, with a failure cause. It also exposes the venue's
 * VenueOutboundListener and a blocking wait for a given transition that can be interrupted.
 */
package monterey.control;

import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.VenueInboundControl;
import monterey.venue.management.VenueOutboundListener;

/**
 * Holds details about a venue, to enable Brooklyn to support queries 
 * about venues.
 */
public interface VenueManager extends AbstractMontereyManager, VenueInboundControl {

    VenueOutboundListener getVenueOutboundListener();
    
    VenueId getId();

    boolean isPlannedTerminating();
    void setPlannedTerminating(boolean val);

    boolean isAlive();

    boolean isTerminated();
    void setTerminated();

    boolean isFailed();
    void setFailed(Throwable cause);
    
    void waitForTransition(TransitionId transitionId) throws InterruptedException;
}
