// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.venue.jms.spi;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;

import monterey.venue.management.BrokerId;

/**
 * A venue's access to one broker.
 */
public interface JmsAdmin {

    BrokerId getId();

    ConnectionFactory getConnectionFactory();

    /**
     * The broker's queue of that name, made on first use.
     */
    Queue getQueue(String name);
}
