package monterey.venue.management;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * A value of one String id; equal to another of the same class with the same id. The kind prefix,
 * when there is one, makes it print as {@code kind(id)}, so locks of different kinds never sort as
 * equal.
 */
abstract class StringId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String kind;
    private final String id;

    StringId(String kind, String id) {
        // kind may be null, id may not.
        this.kind = kind;
        this.id = Preconditions.checkNotNull(id, "id");
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        // The exact class must match, so a BrokerId and a VenueId with the same id string differ;
        // kind plays no part.
        return other != null && other.getClass() == getClass() && id.equals(((StringId) other).id);
    }

    @Override
    public int hashCode() {
        // Equal values share an id, so their hashes match; ids of different classes may share a
        // hash.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return (kind != null) ? String.format("%s(%s)", kind, id) : id;
    }
}
