// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.actor.factory;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The actor factories of a venue, by strategy name.
 */
public class ActorFactoryRegistry {

    private final Map<String, ActorFactory> factories = new ConcurrentHashMap<String, ActorFactory>();

    public void addFactory(String strategy, ActorFactory factory) {
        factories.put(strategy, factory);
    }

    /**
     * @throws IllegalArgumentException if no factory is registered for the strategy
     */
    public ActorFactory getFactory(String strategy) {
        ActorFactory result = factories.get(strategy);
        Preconditions.checkArgument(result != null, "No actor factory for strategy %s", strategy);
        return result;
    }
}
