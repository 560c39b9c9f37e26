// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.venue.jms.mockrunner;

import com.google.common.base.Preconditions;
import com.mockrunner.jms.ConfigurationManager;
import com.mockrunner.jms.DestinationManager;
import com.mockrunner.mock.jms.MockConnectionFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;

import monterey.util.IdGenerator;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BrokerId;

/**
 * A broker on Mockrunner's in-memory JMS: a message sent to a queue is handed to its listener at
 * once, on the sender's thread. The broker is its own admin.
 */
public class MockBroker implements Broker, JmsAdmin {

    private final BrokerId id;
    private final DestinationManager destinationManager = new DestinationManager();
    private final MockConnectionFactory connectionFactory = new MockConnectionFactory(destinationManager, new ConfigurationManager());
    private volatile boolean started;

    public MockBroker(BrokerId id) {
        this.id = Preconditions.checkNotNull(id, "id");
    }

    @Override
    public BrokerId getId() {
        return id;
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void shutdown() {
        started = false;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    @Override
    public Queue getQueue(String name) {
        return destinationManager.createQueue(name);
    }

    public static class MockBrokerFactory implements BrokerFactory<MockBroker, MockBroker> {

        private final Map<BrokerId, MockBroker> brokers = new ConcurrentHashMap<BrokerId, MockBroker>();

        @Override
        public MockBroker newBroker() {
            MockBroker result = new MockBroker(new BrokerId("mock-broker-" + IdGenerator.makeRandomId(4)));
            brokers.put(result.getId(), result);
            return result;
        }

        @Override
        public MockBroker newJmsAdmin(BrokerId brokerId) {
            return Preconditions.checkNotNull(brokers.get(brokerId), "broker %s not made by this factory", brokerId);
        }
    }
}
