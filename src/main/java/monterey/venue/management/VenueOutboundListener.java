package monterey.venue.management;

/**
 * Told by a venue when the command of a transition has taken effect there.
 */
public interface VenueOutboundListener {
    /**
     * Called with the same TransitionId the command was given.
     */
    void onTransitionCompleted(TransitionId transitionId);
}
