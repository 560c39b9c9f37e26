// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.actor.factory.pojo;

import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactory;

/**
 * Instantiates the spec's type, a class with a no-argument constructor.
 */
public class PojoFactory implements ActorFactory {

    @Override
    public Object newActor(ActorSpec spec) {
        try {
            return Class.forName(spec.getType()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate actor of type "+spec.getType(), e);
        }
    }
}
