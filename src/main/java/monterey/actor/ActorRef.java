/*
 * Identifies an actor by a String id; BasicActorRef implements it.
 */
package monterey.actor;

public interface ActorRef {
    String getId();
}
