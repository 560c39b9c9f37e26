/*
 * Each step registers its object with the facade first and then runs a transition whose adapter is
 * that same facade. The broker is built before the venues because each venue's JMS admin is made
 * for the broker's id. Progress is printed by reading placements back from the facade, and the
 * checker, facade and broker are torn down at the end.
 */
package monterey.example;

import example.qa.controllable.ControllableActor;

import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.control.Transition;
import monterey.control.TransitionFailureException;
import monterey.control.TransitionLockHealthChecker;
import monterey.control.mockbrooklyn.BrooklynFacade;
import monterey.control.transitions.ActorAdditionTransition;
import monterey.control.transitions.NetworkKillTransition;
import monterey.control.transitions.VenueAdditionTransition;
import monterey.control.transitions.VenueShutdownTransition;
import monterey.venue.Venue;
import monterey.venue.jms.mockrunner.MockBroker;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.VenueId;

/**
 * Builds a network of two venues on one broker, places an actor, shuts down the actor's venue so
 * the actor moves to the other one, then kills the network.
 */
public class NetworkExample {

    public static void main(String[] args) throws Exception {
        BrooklynFacade facade = new BrooklynFacade();
        MockBroker.MockBrokerFactory brokerFactory = new MockBroker.MockBrokerFactory();
        MockBroker broker = brokerFactory.newBroker();
        broker.start();
        facade.add(broker);
        TransitionLockHealthChecker checker = new TransitionLockHealthChecker(facade);

        for (String name : new String[] {"venue-a", "venue-b"}) {
            ActorFactoryRegistry actors = new ActorFactoryRegistry();
            // The strategy name registered here must match the one the actor addition below
            // passes, or no factory matches it.
            actors.addFactory("pojo", new PojoFactory());
            Venue venue = Venue.builder(new VenueId(name)).jmsAdmin(brokerFactory.newJmsAdmin(broker.getId())).actorFactoryRegistry(actors).build();
            facade.add(venue);
            execute(new VenueAdditionTransition(venue.getId()), facade);
        }

        ActorSpec spec = new ActorSpec(ControllableActor.class.getName(), "my-actor");
        // The id is set before the spec is used, and the ref is built from it. BasicActorRef
        // equality goes by id, so this ref equals any other BasicActorRef for the same actor.
        spec.setId("my-actor");
        BasicActorRef actorRef = new BasicActorRef(spec.getId());
        facade.add(actorRef, spec);
        execute(new ActorAdditionTransition("pojo", spec), facade);
        // The facade chose the venue, so it is read back from the actor's manager rather than
        // assumed.
        VenueId firstVenue = facade.lookupActorManager(actorRef).getVenueId();
        System.out.println("Actor "+actorRef+" created on "+firstVenue);

        // With only two venues, shutting down the actor's venue leaves exactly one other venue for
        // it to move to.
        execute(new VenueShutdownTransition(firstVenue), facade);
        System.out.println("Actor "+actorRef+" now on "+facade.lookupActorManager(actorRef).getVenueId());

        execute(new NetworkKillTransition(), facade);
        System.out.println("Live venues after network kill: "+facade.getLiveVenues().keySet());

        checker.shutdown();
        facade.tearDown();
        // The broker is shut down last, after the checker and the facade, since the venues were
        // built on it.
        broker.shutdown();
    }

    /**
     * The facade must be set as adapter before execute; any TransitionFailureException propagates
     * and ends main.
     */
    private static void execute(Transition transition, BrooklynFacade facade) throws TransitionFailureException {
        transition.setBrooklynAdapter(facade);
        transition.execute();
    }
}
