/*
 * Tracks one broker for the control plane in memory; its BrokerId is both the manager's id and
 * what the inherited toString prints.
 */
package monterey.control.mockbrooklyn;

import monterey.control.BrokerManager;
import monterey.venue.management.BrokerId;

/**
 * A registered broker counts as running until it is marked terminated.
 */
public class BrokerManagerForTesting extends AbstractMontereyManagerForTesting implements BrokerManager {

    private final BrokerId brokerId;

    /**
     * Volatile so a termination set on one thread shows in isRunning on others; nothing here
     * clears it.
     */
    private volatile boolean terminated;

    public BrokerManagerForTesting(BrokerId brokerId) {
        this.brokerId = brokerId;
    }

    @Override
    public BrokerId getId() {
        return brokerId;
    }

    @Override
    public BrokerId getBrokerId() {
        return brokerId;
    }

    @Override
    public boolean isRunning() {
        return !terminated;
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }

    @Override
    public void setTerminated() {
        terminated = true;
    }
}
