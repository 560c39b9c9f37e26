/*
 * Runs each venue-control transition from start to finish against two real Venue instances on a
 * mock JMS broker, registered with an in-memory BrooklynFacade that serves as the transitions'
 * adapter. setUp builds the facade, starts the broker and venues, and creates a cached thread pool
 * for running transitions asynchronously. tearDown shuts venues, broker, pool and facade in that
 * order. Tests either run a transition and check venue, broker and actor state, or check that it
 * fails with TransitionFailureException caused by TransitionUnsatisfiableException. Actor moves
 * finish asynchronously, so actor sets are checked with eventual or continual assertions.
 */
package monterey.control;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import example.qa.controllable.ControllableActor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.actor.factory.ActorFactoryRegistry;
import monterey.actor.factory.pojo.PojoFactory;
import monterey.control.mockbrooklyn.BrooklynFacade;
import monterey.control.transitions.ActorAdditionTransition;
import monterey.control.transitions.ActorMigrationTransition;
import monterey.control.transitions.ActorTerminationTransition;
import monterey.control.transitions.BrokerAdditionTransition;
import monterey.control.transitions.BrokerShutdownTransition;
import monterey.control.transitions.BrokerSwitchoverTransition;
import monterey.control.transitions.NetworkKillTransition;
import monterey.control.transitions.VenueAdditionTransition;
import monterey.control.transitions.VenueFailedTransition;
import monterey.control.transitions.VenueShutdownTransition;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.test.TestUtils;
import monterey.util.IdGenerator;
import monterey.venue.Venue;
import monterey.venue.jms.mockrunner.MockBroker;
import monterey.venue.jms.spi.Broker;
import monterey.venue.jms.spi.JmsAdmin;
import monterey.venue.management.BasicActorRef;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;
import monterey.venue.management.impl.LoopbackVenueOutboundControl;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Minimal tests of Venue Control.
 */
public class VenueControlTest {

    private static final Logger LOG = new LoggerFactory().getLogger(VenueControlTest.class);

    /**
     * Bounds asynchronous futures, eventual assertions and the TestNG timeOut of tests that could
     * hang.
     */
    private static final long TIMEOUT_MS = 10000;
    /**
     * How long a condition that must stay true is watched, or how long a waiter is left before it
     * is checked as still blocked.
     */
    private static final long SHORT_WAIT_MS = 500;


    protected Broker.BrokerFactory<?, ?> brokerFactory;
    protected Broker broker;
    protected Venue venue1;
    protected Venue venue2;
    protected Collection<Venue> venues;

    private BrooklynFacade brooklynFacade;
    /**
     * Source of transition ids, reset for each test, giving "1", "2" and so on.
     */
    private AtomicInteger nextId;
    private ExecutorService executor;

    @BeforeMethod(alwaysRun=true)
    protected void setUp() throws Exception {
        brooklynFacade = new BrooklynFacade();
        nextId = new AtomicInteger();

        // The factory and broker must exist before setupVenue, because newVenue builds each
        // venue's JmsAdmin from them.
        brokerFactory = initBrokerFactory();
        broker = brokerFactory.newBroker();
        broker.start();

        setupVenue();
        
        executor = Executors.newCachedThreadPool();
    }

    @AfterMethod(alwaysRun=true)
    public void tearDown() throws Exception {
        // Shuts down every venue in the venues list, including those a test added, each under a
        // fresh transition id.
        shutdownVenue();
        broker.shutdown();
        if (executor != null) {
            executor.shutdownNow();
        }
        brooklynFacade.tearDown();
    }

    /**
     * Protected so a subclass can run the same tests against another broker implementation.
     */
    protected Broker.BrokerFactory<?, ?> initBrokerFactory() throws Exception {
        return new MockBroker.MockBrokerFactory();
    }
    
    protected void setupVenue() throws Exception {
        venues = new ArrayList<>();
        venue1 = newVenue();
        venue2 = newVenue();
        venues.add(venue1);
        venues.add(venue2);
    }
    
    protected void shutdownVenue() throws Exception {
        for (Venue venue : venues) {
            venue.shutdown(nextTransitionId());
        }
    }
    
    @Test
    public void testShutdownVenue() throws Exception {
        assertTrue(venue1.isRunning());
        VenueShutdownTransition transition = new VenueShutdownTransition(venue1.getId());
        transition.setBrooklynAdapter(brooklynFacade);
        transition.execute();
        assertFalse(venue1.isRunning());
    }
    
    @Test
    public void testMultipleShutdownVenueCommandsSubmittedWillExecute() throws Exception {
        // venue3 is never targeted; it checks that shutdowns stop only the named venues.
        Venue venue3 = newVenue();
        venues.add(venue3);
        CountDownLatch executingLatch = new CountDownLatch(1);
        CountDownLatch continuationLatch = new CountDownLatch(1);
        // The blocking transition write-locks the venue group manager, and awaiting executingLatch
        // ensures both shutdowns are submitted while that lock is held.
        Iterable<? extends AbstractMontereyManager> toWriteLock = ImmutableList.of(brooklynFacade.getVenueGroupManager());
        Transition blockingTransition = new BlockingTransition(executingLatch, continuationLatch, toWriteLock);
        blockingTransition.setBrooklynAdapter(brooklynFacade);
        
        executeAsync(blockingTransition);
        executingLatch.await();

        VenueShutdownTransition shutdownTransition1 = new VenueShutdownTransition(venue1.getId());
        shutdownTransition1.setBrooklynAdapter(brooklynFacade);
        Future<?> shutdownFuture1 = executeAsync(shutdownTransition1);
        VenueShutdownTransition shutdownTransition2 = new VenueShutdownTransition(venue2.getId());
        shutdownTransition2.setBrooklynAdapter(brooklynFacade);
        Future<?> shutdownFuture2 = executeAsync(shutdownTransition2);
        
        // Gives both shutdowns a moment to start waiting on the lock before it is released; both
        // must then finish within TIMEOUT_MS.
        Thread.sleep(10);
        continuationLatch.countDown();
        shutdownFuture1.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        shutdownFuture2.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        
        assertFalse(venue1.isRunning());
        assertFalse(venue2.isRunning());
        assertTrue(venue3.isRunning());
    }

    @Test
    public void testShutdownVenueMigratesActors() throws Exception {
        ActorRef actorRef = newActor(venue1);
        VenueShutdownTransition transition = new VenueShutdownTransition(venue1.getId());
        transition.setBrooklynAdapter(brooklynFacade);
        transition.execute();
        assertFalse(venue1.isRunning());
        // Once venue1 is emptied, its actor should end up on venue2, the only other running venue.
        assertVenueActorsEventuallyEquals(venue1, Collections.<ActorRef>emptySet());
        assertVenueActorsEventuallyEquals(venue2, Collections.singleton(actorRef));
    }
    
    @Test
    public void testShutdownVenueDiscardsImmovableActor() throws Exception {
        // An IMMOVABLE actor cannot be migrated, so shutting its venue must drop it rather than
        // move it.
        ActorSpec spec = new ActorSpec(ControllableActor.class.getName(), "myImmovable", "my descr", Collections.<String,Object>emptyMap(), ActorSpec.ActorMovability.IMMOVABLE);
        newActor(venue1, spec);
        VenueShutdownTransition transition = new VenueShutdownTransition(venue1.getId());
        transition.setBrooklynAdapter(brooklynFacade);
        transition.execute();
        assertFalse(venue1.isRunning());
        
        // check that it does not move onto the other venue, or get created elsewhere
        TestUtils.assertContinually(new Supplier<Collection<ActorRef>>() {
                @Override public Collection<ActorRef> get() {
                    return venue2.getInboundControl().getActorRefs();
                }
            }, 
            Predicates.<Collection<ActorRef>>equalTo(Collections.<ActorRef>emptySet()),
            SHORT_WAIT_MS);
    }

    @Test
    public void testMigrateActor() throws Exception {
        ActorRef actorRef = newActor(venue1);
        ActorMigrationTransition transition = new ActorMigrationTransition(actorRef, venue1.getId(), venue2.getId());
        transition.setBrooklynAdapter(brooklynFacade);
        transition.execute();
        assertVenueActorsEventuallyEquals(venue1, Collections.<ActorRef>emptySet());
        assertVenueActorsEventuallyEquals(venue2, Collections.singleton(actorRef));
    }

    @Test
    public void testTerminateActor() throws Exception {
        ActorRef actorRef = newActor(venue1);
        ActorTerminationTransition transition = new ActorTerminationTransition(actorRef);
        transition.setBrooklynAdapter(brooklynFacade);
        transition.execute();
        assertFalse(venue1.hasActor(actorRef));
    }

    @Test
    public void testFailedVenueOffloadsActorsAndTerminates() throws Exception {
        ActorRef actorRef = newActor(venue1);
        // The execute helper sets the facade as adapter before running the transition.
        execute(new VenueFailedTransition(venue1.getId()));
        assertTrue(brooklynFacade.lookupVenueManager(venue1.getId()).isTerminated());
        assertFalse(venue1.isRunning());
        assertVenueActorsEventuallyEquals(venue2, Collections.singleton(actorRef));
    }

    @Test
    public void testAddVenueAddsBrokersSwitchesToPrimaryAndStarts() throws Exception {
        // The setup broker is only now registered with the facade; newRegisteredBroker registers
        // the second one.
        brooklynFacade.add(broker);
        Broker broker2 = newRegisteredBroker();
        // The venue is built with only broker2's admin and is not started, so the addition
        // transition must add the brokers, choose a primary and start it.
        Venue venue = Venue.builder(new VenueId("added-venue")).jmsAdmin(brokerFactory.newJmsAdmin(broker2.getId())).build();
        venues.add(venue);
        brooklynFacade.add(venue);
        execute(new VenueAdditionTransition(venue.getId()));
        assertTrue(venue.isRunning());
        assertEquals(ImmutableSet.copyOf(venue.getBrokers()), ImmutableSet.of(broker.getId(), broker2.getId()));
        assertTrue(venue.getBrokers().contains(venue.getPrimaryBroker()));
    }

    @Test(timeOut = TIMEOUT_MS)
    public void testAddActorInGivenOrChosenVenue() throws Exception {
        // First the venue is given; then, after venue2 stops, the policy must choose venue1 as the
        // only running venue.
        ActorAdditionTransition given = new ActorAdditionTransition("pojo", newRegisteredSpec(), venue2.getId());
        execute(given);
        assertTrue(venue2.hasActor(given.getActorRef()));
        assertEquals(brooklynFacade.lookupActorManager(given.getActorRef()).getVenueId(), venue2.getId());

        venue2.shutdown(nextTransitionId());
        ActorAdditionTransition chosen = new ActorAdditionTransition("pojo", newRegisteredSpec());
        execute(chosen);
        assertTrue(venue1.hasActor(chosen.getActorRef()));
        assertEquals(brooklynFacade.lookupActorManager(chosen.getActorRef()).getVenueId(), venue1.getId());

        // a policy that keeps choosing the stopped venue fails the addition instead of retrying it
        ReconfigurationPolicy stubborn = mock(ReconfigurationPolicy.class);
        when(stubborn.chooseVenueForNewActor(any(ActorRef.class))).thenReturn(venue2.getId());
        // A spy keeps the real facade and replaces only getReconfigurationPolicy.
        BrooklynFacade adapter = spy(brooklynFacade);
        doReturn(stubborn).when(adapter).getReconfigurationPolicy();
        assertUnsatisfiable(new ActorAdditionTransition("pojo", newRegisteredSpec()), adapter);
    }

    @Test
    public void testAddBrokerToEveryVenue() throws Exception {
        Broker broker2 = newRegisteredBroker();
        // Afterwards the new broker must be listed on every venue in the venues list.
        execute(new BrokerAdditionTransition(broker2.getId()));
        for (Venue venue : venues) {
            assertTrue(venue.getBrokers().contains(broker2.getId()), venue+" brokers "+venue.getBrokers());
        }
    }

    @Test
    public void testSwitchoverPrimaryBrokerOnlyFromExpectedBroker() throws Exception {
        brooklynFacade.add(broker);
        Broker broker2 = newRegisteredBroker();
        // Moves venue1's primary from broker to broker2, which is allowed because broker is the
        // current primary.
        execute(new BrokerSwitchoverTransition(venue1.getId(), broker.getId(), broker2.getId()));
        assertEquals(venue1.getPrimaryBroker(), broker2.getId());

        // broker is no longer the primary, so switching away from it is unsatisfiable
        assertUnsatisfiable(new BrokerSwitchoverTransition(venue1.getId(), broker.getId(), broker.getId()));
        assertEquals(venue1.getPrimaryBroker(), broker2.getId());
    }

    @Test
    public void testShutdownBrokerSwitchesVenuesOverAndRemovesIt() throws Exception {
        brooklynFacade.add(broker);
        Broker broker2 = newRegisteredBroker();
        // Shutting the first broker must leave each venue with broker2 as primary and without the
        // shut broker in its list.
        execute(new BrokerShutdownTransition(broker.getId()));
        for (Venue venue : venues) {
            assertEquals(venue.getPrimaryBroker(), broker2.getId());
            assertFalse(venue.getBrokers().contains(broker.getId()), venue+" brokers "+venue.getBrokers());
        }
    }

    @Test
    public void testKillNetwork() throws Exception {
        newActor(venue1);
        newActor(venue2);
        execute(new NetworkKillTransition());
        for (Venue venue : venues) {
            assertFalse(venue.isRunning());
        }
        // Every actor manager known to the facade must be terminated, not only those found live on
        // venues.
        for (ActorManager actor : brooklynFacade.lookupAllActorManagers().values()) {
            assertTrue(actor.isTerminated());
        }
        assertTrue(brooklynFacade.getLiveVenues().isEmpty());
        assertTrue(brooklynFacade.getLiveActorRefs().isEmpty());
    }

    @Test(timeOut = TIMEOUT_MS)
    public void testTransitionFailsForUnknownVenueOrActorOrWithoutAdapter() throws Exception {
        // Neither the venue nor the actor is registered with the facade, so both transitions are
        // unsatisfiable.
        assertUnsatisfiable(new VenueShutdownTransition(new VenueId("no-such-venue")));
        assertUnsatisfiable(new ActorTerminationTransition(new BasicActorRef("no-such-actor")));
        // registered but never created, so its venue stays unset
        assertUnsatisfiable(new ActorTerminationTransition(new BasicActorRef(newRegisteredSpec().getId())));
        // No adapter is set here, so execution fails and venue1 stays running.
        try {
            new VenueShutdownTransition(venue1.getId()).execute();
            fail();
        } catch (TransitionFailureException e) {
            assertTrue(venue1.isRunning());
        }
    }

    @Test(timeOut = TIMEOUT_MS)
    public void testVenueManagerWaitsForTransitionUntilVenueTerminated() throws Exception {
        final VenueManager venueManager = brooklynFacade.lookupVenueManager(venue1.getId());
        // This id has already been applied to venue1 through addBroker, so waitForTransition
        // returns without blocking.
        TransitionId completed = nextTransitionId();
        venue1.addBroker(completed, broker.getId());
        venueManager.waitForTransition(completed);

        // Waits for an id the venue has never seen, so the call is expected to block.
        Future<?> waiter = executor.submit(new Callable<Void>() {
            @Override public Void call() throws Exception {
                venueManager.waitForTransition(nextTransitionId());
                return null;
            }});
        Thread.sleep(SHORT_WAIT_MS);
        assertFalse(waiter.isDone());
        // Marking the venue terminated releases the waiter with a failure, which the future
        // reports as ExecutionException.
        venueManager.setTerminated();
        try {
            waiter.get();
            fail();
        } catch (ExecutionException e) {
            // released with the venue's failure
        }
    }

    @Test
    public void testPolicySkipsPlannedTerminatingVenueAndCurrentBroker() throws Exception {
        ReconfigurationPolicy policy = brooklynFacade.getReconfigurationPolicy();
        // With venue1 planned for termination, three calls in a row return venue2, so the choice
        // never falls on venue1.
        brooklynFacade.lookupVenueManager(venue1.getId()).setPlannedTerminating(true);
        for (int i = 0; i < 3; i++) {
            assertEquals(policy.chooseNewVenue(null, venue2.getId()), venue2.getId());
        }
        brooklynFacade.add(broker);
        // Only the current broker is registered, so there is no other broker to choose and the
        // policy returns null.
        assertNull(policy.chooseNewPrimaryBroker(venue1.getId(), broker.getId()));
        Broker broker2 = newRegisteredBroker();
        for (int i = 0; i < 3; i++) {
            // Once broker2 is registered it is chosen on each call, never the current broker.
            assertEquals(policy.chooseNewPrimaryBroker(venue1.getId(), broker.getId()), broker2.getId());
        }
    }

    /**
     * Executes the given transition asynchronously (without waiting for it to
     * complete).
     *
     * @param transition
     *            Transition to be executed
     * @return Future representing the (possibly not yet complete) execution of
     *         the transition
     */
    protected Future<?> executeAsync(final Transition transition) {
        // Logs any failure and rethrows it through Throwables.propagate, so future.get reports it
        // as ExecutionException.
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                try {
                    transition.execute();
                } catch (Exception e) {
                    LOG.error(e, "Error executing transition %s", transition);
                    Throwables.propagate(e);
                }
                return null;
            }
        });
    }

    protected Venue newVenue() throws Exception {
        ActorFactoryRegistry actors = new ActorFactoryRegistry();
        actors.addFactory("pojo", new PojoFactory());
        
        // A random four-character suffix keeps venue ids distinct within a test.
        VenueId id = new VenueId("test-venue-" + IdGenerator.makeRandomId(4));
        JmsAdmin admin = brokerFactory.newJmsAdmin(broker.getId());
        
        Venue result = Venue.builder(id).jmsAdmin(admin).actorFactoryRegistry(actors).build();
        // Wires the venue's outbound control straight to its own inbound control instead of going
        // through a real network.
        result.setVenueOutboundControl(new LoopbackVenueOutboundControl(result.getInboundControl()));
        result.start();

        // Registered only after start, so the facade sees a running venue.
        brooklynFacade.add(result);
        
        return result;
    }

    protected ActorRef newActor(Venue venue) {
        String id = IdGenerator.makeRandomId(8);
        ActorSpec spec = new ActorSpec(ControllableActor.class.getName(), id);
        spec.setId(id);
        return newActor(venue, spec);
    }

    protected ActorRef newActor(Venue venue, ActorSpec spec) {
        // A spec that already has an id keeps it; only specs without one get a random id.
        if (!spec.hasId()) {
            String id = IdGenerator.makeRandomId(8);
            spec.setId(id);
        }
        // The actor is created directly on the venue, not by a transition, so the facade is told
        // about it and of its venue by hand so that later transitions can find it.
        ActorRef actorRef = venue.getInboundControl().createActor(nextTransitionId(), "pojo", spec);
        brooklynFacade.add(actorRef, spec);
        brooklynFacade.lookupActorManager(actorRef).setVenueId(venue.getId());
        return actorRef;
    }
    
    protected TransitionId nextTransitionId() {
        // Ids rise by one per call, so each transition id in a test is distinct.
        return new TransitionId("" + nextId.incrementAndGet());
    }
    
    private void execute(Transition transition) throws TransitionFailureException {
        transition.setBrooklynAdapter(brooklynFacade);
        transition.execute();
    }

    private void assertUnsatisfiable(Transition transition) {
        assertUnsatisfiable(transition, brooklynFacade);
    }

    /**
     * Passes only if execution throws TransitionFailureException whose direct cause is
     * TransitionUnsatisfiableException; a successful run reaches fail(), whose AssertionError is
     * not caught here.
     */
    private void assertUnsatisfiable(Transition transition, BrooklynAdapter adapter) {
        try {
            transition.setBrooklynAdapter(adapter);
            transition.execute();
            fail();
        } catch (TransitionFailureException e) {
            assertTrue(e.getCause() instanceof TransitionUnsatisfiableException, "cause "+e.getCause());
        }
    }

    private Broker newRegisteredBroker() {
        Broker result = brokerFactory.newBroker();
        result.start();
        brooklynFacade.add(result);
        return result;
    }

    /**
     * Registers a spec with the facade without creating any actor, so no venue is set for it.
     */
    private ActorSpec newRegisteredSpec() {
        String id = IdGenerator.makeRandomId(8);
        ActorSpec spec = new ActorSpec(ControllableActor.class.getName(), id);
        spec.setId(id);
        brooklynFacade.add(new BasicActorRef(id), spec);
        return spec;
    }

    /**
     * Checks equality with the whole expected set, so extra or missing actors both keep the
     * assertion waiting until TIMEOUT_MS.
     */
    private void assertVenueActorsEventuallyEquals(final Venue venue, final Set<ActorRef> actorRefs) {
        TestUtils.assertEventually(new Supplier<Collection<ActorRef>>() {
            @Override public Collection<ActorRef> get() {
                return venue.getInboundControl().getActorRefs();
            }
        }, Predicates.equalTo(actorRefs), TIMEOUT_MS);
    }
}
