/*
 * Keeps one actor's control-plane state in memory: the ref and spec fixed at construction, plus
 * the hosting venue and two termination flags set through the setters. Those three fields are
 * volatile, so a value set on one thread is seen by later reads on other threads without
 * synchronization.
 */
package monterey.control.mockbrooklyn;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.control.ActorManager;
import monterey.venue.management.VenueId;

public class ActorManagerForTesting extends AbstractMontereyManagerForTesting implements ActorManager {

    private final ActorRef actorRef;
    private final ActorSpec actorSpec;

    private volatile VenueId venueId;
    private volatile boolean plannedTerminating;
    private volatile boolean terminated;

    public ActorManagerForTesting(ActorRef actorRef, ActorSpec actorSpec) {
        this.actorRef = actorRef;
        this.actorSpec = actorSpec;
    }

    /**
     * The actor ref doubles as the manager's id, so the inherited toString prints it.
     */
    @Override
    public ActorRef getId() {
        return actorRef;
    }

    @Override
    public ActorRef getActorRef() {
        return actorRef;
    }

    @Override
    public ActorSpec getActorSpec() {
        return actorSpec;
    }

    @Override
    public VenueId getVenueId() {
        return venueId;
    }

    @Override
    public void setVenueId(VenueId venueId) {
        this.venueId = venueId;
    }

    @Override
    public boolean isPlannedTerminating() {
        return plannedTerminating;
    }

    @Override
    public void setPlannedTerminating(boolean val) {
        this.plannedTerminating = val;
    }

    @Override
    public boolean isTerminated() {
        return terminated;
    }

    /**
     * One-way: nothing here sets terminated back to false.
     */
    @Override
    public void setTerminated() {
        terminated = true;
    }
}
