// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.venue.management;

public class NodeDescriptions {

    /**
     * Named by the venue's interfaces; the control plane calls none of its members.
     */
    public interface VenueDescription {
    }
}
