/*
 * A transition's id, with no kind, so it prints bare.
 */
package monterey.venue.management;

public class TransitionId extends StringId {
    private static final long serialVersionUID = 1L;

    public TransitionId(String id) {
        super(null, id);
    }
}
