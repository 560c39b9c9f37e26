// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.venue.management;

import java.io.Serializable;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;

/**
 * An actor on its way from one venue to another, sent within the given migration transition.
 */
public class ActorHandoverState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TransitionId transitionId;
    private final ActorRef actorRef;
    private final ActorSpec actorSpec;
    private final Serializable actor;

    public ActorHandoverState(TransitionId transitionId, ActorRef actorRef, ActorSpec actorSpec, Serializable actor) {
        this.transitionId = transitionId;
        this.actorRef = actorRef;
        this.actorSpec = actorSpec;
        this.actor = actor;
    }

    public TransitionId getTransitionId() {
        return transitionId;
    }

    public ActorRef getActorRef() {
        return actorRef;
    }

    public ActorSpec getActorSpec() {
        return actorSpec;
    }

    public Serializable getActor() {
        return actor;
    }
}
