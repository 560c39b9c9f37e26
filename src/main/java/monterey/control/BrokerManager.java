/*
 * Interface for the manager of one broker, identified by its BrokerId, exposing whether it is
 * running and a terminated flag.
 */
package monterey.control;

import monterey.venue.management.BrokerId;

public interface BrokerManager extends AbstractMontereyManager {
    BrokerId getId();
    BrokerId getBrokerId();
    
    boolean isRunning();
    
    boolean isTerminated();
    void setTerminated();
}
