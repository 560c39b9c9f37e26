/*
 * An actor ref printed as actor(id), equal only to BasicActorRefs with that id.
 */
package monterey.venue.management;

import monterey.actor.ActorRef;

public class BasicActorRef extends StringId implements ActorRef {
    private static final long serialVersionUID = 1L;

    public BasicActorRef(String id) {
        super("actor", id);
    }
}
