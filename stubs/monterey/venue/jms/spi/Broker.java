// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.venue.jms.spi;

import monterey.venue.management.BrokerId;

/**
 * A message broker that venues talk through.
 */
public interface Broker {

    BrokerId getId();

    void start();

    void shutdown();

    boolean isStarted();

    /**
     * Makes brokers, and the admins through which a venue reaches a broker this factory made.
     */
    interface BrokerFactory<B extends Broker, A extends JmsAdmin> {
        B newBroker();

        A newJmsAdmin(BrokerId brokerId);
    }
}
