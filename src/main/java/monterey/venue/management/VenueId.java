/*
 * A venue's id, printed as venue(id).
 */
package monterey.venue.management;

public class VenueId extends StringId {
    private static final long serialVersionUID = 1L;

    public VenueId(String id) {
        super("venue", id);
    }
}
