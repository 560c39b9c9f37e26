// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.actor.factory;

import monterey.actor.ActorSpec;

/**
 * Makes the actor object that a venue hosts for a spec.
 */
public interface ActorFactory {
    Object newActor(ActorSpec spec);
}
