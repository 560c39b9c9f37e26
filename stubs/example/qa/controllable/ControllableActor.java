// Stand-in for the venue program and its broker, which are not part of this library (see README).
package example.qa.controllable;

import java.io.Serializable;

/**
 * A plain actor with no behaviour of its own, for moving between venues.
 */
public class ControllableActor implements Serializable {
    private static final long serialVersionUID = 1L;
}
