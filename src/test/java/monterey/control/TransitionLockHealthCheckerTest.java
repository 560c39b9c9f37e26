/*
 * Tests that TransitionLockHealthChecker polls the adapter for venue, broker and actor ids,
 * follows the check-period system property, and logs a lock dump naming a transition that holds a
 * lock past the warning threshold. setUp gives a mocked adapter with empty id sets, whose group
 * managers return real TransitionLock instances from mutex(). tearDown shuts down any checker a
 * test created. System properties are shared by the whole process, so each test that sets one
 * restores or clears it in a finally block.
 */
package monterey.control;

import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.testng.Assert.assertTrue;

import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import monterey.control.mockbrooklyn.BrooklynFacade;
import monterey.test.TestUtils;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class TransitionLockHealthCheckerTest {
    /**
     * Grace period for the checker's background polling to happen after construction; later waits
     * add time for extra polls on top of it.
     */
    private static final long OVERHEAD_TIME_MS = 500;

    private BrooklynAdapter brooklynAdapter;
    private TransitionLockHealthChecker checker;
    
    @BeforeMethod(alwaysRun=true)
    public void setUp() throws Exception {
        brooklynAdapter = mock(BrooklynAdapter.class);
        GroupManager venueGroupManager = mock(GroupManager.class);
        GroupManager brokerGroupManager = mock(GroupManager.class);
        TransitionLock venueGroupLock = new TransitionLock(venueGroupManager);
        TransitionLock brokerGroupLock = new TransitionLock(brokerGroupManager);
        // Empty sets let every lookup return at once without real venues, brokers or actors behind
        // it.
        when(brooklynAdapter.lookupAllVenueIds()).thenReturn(Collections.emptySet());
        when(brooklynAdapter.lookupAllBrokerIds()).thenReturn(Collections.emptySet());
        when(brooklynAdapter.lookupAllActorRefs()).thenReturn(Collections.emptySet());
        when(brooklynAdapter.getVenueGroupManager()).thenReturn(venueGroupManager);
        when(brooklynAdapter.getBrokerGroupManager()).thenReturn(brokerGroupManager);
        // The mutexes are real locks rather than mocks, so the checker sees real lock state
        // through them.
        when(venueGroupManager.mutex()).thenReturn(venueGroupLock);
        when(brokerGroupManager.mutex()).thenReturn(brokerGroupLock);
    }
    
    @AfterMethod(alwaysRun=true)
    public void tearDown() throws Exception {
        // checker stays null in tests that never construct one, and a test that fails early may
        // not have created it yet.
        if (checker != null) {
            checker.shutdown();
        }
    }
    
    @Test
    public void testPollsBrooklynAdapter() throws Throwable {
        checker = new TransitionLockHealthChecker(brooklynAdapter);
        
        TestUtils.assertSucceedsEventually(new Runnable() {
            @Override public void run() {
                // times(1) passes as soon as each lookup has been made exactly once, which shows
                // that polling starts soon after construction.
                verify(brooklynAdapter, times(1)).lookupAllVenueIds();
                verify(brooklynAdapter, times(1)).lookupAllBrokerIds();
                verify(brooklynAdapter, times(1)).lookupAllActorRefs();
            }}, OVERHEAD_TIME_MS);
    }

    @Test
    public void testObeysPollConfigurationPeriodSysProp() throws Throwable {
        final long pollPeriod = 10;
        // Saved so the finally block can put the property back as it was.
        String prevSysProp = System.getProperty(TransitionLockHealthChecker.CHECK_PERIOD_SYSPROP);
        System.setProperty(TransitionLockHealthChecker.CHECK_PERIOD_SYSPROP, ""+pollPeriod);
        
        try {
            checker = new TransitionLockHealthChecker(brooklynAdapter);
            
            TestUtils.assertSucceedsEventually(new Runnable() {
                    @Override public void run() {
                        // With a 10 ms period, five polls need about 50 ms, so the wait is 500 +
                        // 5*10 = 550 ms.
                        verify(brooklynAdapter, atLeast(5)).lookupAllVenueIds();
                        verify(brooklynAdapter, atLeast(5)).lookupAllBrokerIds();
                        verify(brooklynAdapter, atLeast(5)).lookupAllActorRefs();
                    }}, OVERHEAD_TIME_MS + (5*pollPeriod));
        } finally {
            if (prevSysProp != null) {
                System.setProperty(TransitionLockHealthChecker.CHECK_PERIOD_SYSPROP, prevSysProp);
            } else {
                // Clearing is needed when no value existed before, because System.setProperty
                // rejects a null value.
                System.clearProperty(TransitionLockHealthChecker.CHECK_PERIOD_SYSPROP);
            }
        }
    }

    /**
     * The lock is held for several check periods, each shorter than the threshold, so only a
     * duration that adds up across checks passes the threshold.
     */
    @Test
    public void testLogsLockDumpWhenLockHeldPastThreshold() throws Throwable {
        // With 50 ms checks and a 300 ms threshold, the dump can only appear once the hold has
        // lasted across about six checks.
        System.setProperty(TransitionLockHealthChecker.CHECK_PERIOD_SYSPROP, "50");
        System.setProperty(TransitionLockHealthChecker.LOCKER_DURATION_WARNING_THRESHOLD_SYSPROP, "300");
        // The handler adds messages on the logging threads while the test thread reads and clears
        // the list, so a copy-on-write list is used.
        final List<String> logged = new CopyOnWriteArrayList<String>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            @Override public void flush() {
            }
            @Override public void close() {
            }
        };
        // Both loggers feed the same handler: the checker's log gets the lock dump and the
        // facade's log gets dumpOfLockers output.
        Logger checkerLog = Logger.getLogger(TransitionLockHealthChecker.class.getName());
        Logger facadeLog = Logger.getLogger(BrooklynFacade.class.getName());
        checkerLog.addHandler(handler);
        facadeLog.addHandler(handler);
        BrooklynFacade facade = new BrooklynFacade();
        CountDownLatch holding = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The holder write-locks only the facade's venue group manager.
        final BlockingTransition holder = new BlockingTransition(holding, release, ImmutableList.of(facade.getVenueGroupManager()));
        holder.setBrooklynAdapter(facade);
        // Runs on the facade's executor because execute() blocks until release is counted down.
        facade.getExecutor().submit(new Callable<Void>() {
            @Override public Void call() throws Exception {
                holder.execute();
                return null;
            }});
        try {
            // The checker is started only after the lock is held, so the hold it measures is
            // already under way.
            holding.await();
            checker = new TransitionLockHealthChecker(facade);
            TestUtils.assertSucceedsEventually(new Runnable() {
                @Override public void run() {
                    // The message must name both the dump and the holder's transition id; 3000 ms
                    // leaves room beyond the 300 ms threshold.
                    assertTrue(containsBoth(logged, "Lock-dump", holder.getTransitionId().getId()), "logged "+logged);
                }}, 3000);

            // Clearing first means the next assertion sees only what dumpOfLockers logs.
            logged.clear();
            facade.dumpOfLockers();
            assertTrue(containsBoth(logged, "VenueGroup", holder.getTransitionId().getId()), "logged "+logged);
        } finally {
            // Releases the holder before tearing the facade down, so its thread is not left
            // blocked holding the lock.
            release.countDown();
            facade.tearDown();
            checkerLog.removeHandler(handler);
            facadeLog.removeHandler(handler);
            // These two are cleared rather than restored, unlike the period test.
            System.clearProperty(TransitionLockHealthChecker.CHECK_PERIOD_SYSPROP);
            System.clearProperty(TransitionLockHealthChecker.LOCKER_DURATION_WARNING_THRESHOLD_SYSPROP);
        }
    }

    /**
     * True when any single message contains both substrings; an empty list gives false.
     */
    private static boolean containsBoth(List<String> messages, String first, String second) {
        for (String message : messages) {
            if (message.contains(first) && message.contains(second)) {
                return true;
            }
        }
        return false;
    }
}
