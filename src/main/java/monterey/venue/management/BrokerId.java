/*
 * A broker's id, printed as broker(id).
 */
package monterey.venue.management;

public class BrokerId extends StringId {
    private static final long serialVersionUID = 1L;

    public BrokerId(String id) {
        super("broker", id);
    }
}
