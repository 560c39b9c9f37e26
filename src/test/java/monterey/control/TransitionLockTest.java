/*
 * Tests TransitionLock: reentrant locking by one transition and by its sub-transitions, blocking
 * and queueing of other transitions, immediate failure behind a transition that refuses followers,
 * and queue cleanup when waiters are interrupted or their parent takes the lock. Each test gets a
 * fresh lock on a test manager whose id is "myid". Lock calls that must block run on helper
 * threads, and the test thread follows their progress by polling getQueue and holdsLock with a
 * timeout.
 */
package monterey.control;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.common.base.Predicates;
import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

import monterey.control.mockbrooklyn.AbstractMontereyManagerForTesting;
import monterey.test.TestUtils;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class TransitionLockTest {

    /**
     * Used both as the bound for eventual assertions and as the TestNG timeOut of the tests that
     * could otherwise hang.
     */
    private static final long TIMEOUT = 2000;

    private TransitionLock lock;

    @BeforeMethod(alwaysRun = true)
    public void setUp() throws Exception {
        AbstractMontereyManager lockee = new AbstractMontereyManagerForTesting() {
            @Override
            public Object getId() {
                return "myid";
            }
        };
        lock = new TransitionLock(lockee);
    }

    @Test
    public void testLockAndUnlock() throws Exception {
        Transition transition = new BasicTransition();

        assertFalse(transition.holdsLock(lock));
        lock.lock(transition);
        assertTrue(transition.holdsLock(lock));
        lock.unlock(transition);
        assertFalse(transition.holdsLock(lock));
    }

    @Test
    public void testLockIsReentrant() throws Exception {
        Transition transition = new BasicTransition();

        // Ten locks by the same transition need ten unlocks; holdsLock stays true until the last
        // one.
        for (int i = 0; i < 10; i++) {
            lock.lock(transition);
        }
        for (int i = 0; i < 10; i++) {
            assertTrue(transition.holdsLock(lock));
            lock.unlock(transition);
        }
        assertFalse(transition.holdsLock(lock));
    }

    /**
     * Tests that when a transition uses the same lock as its parent, then it
     * is allowed to lock (without blocking).
     */
    @Test
    public void testLockIsReentrantForSubTransitions() throws Exception {
        // For 10 levels, each is a sub-transition of the previous
        // Lock them all (in the order top-level down to leaf)
        Stack<Transition> transitionHierarchy = new Stack<Transition>();
        Collection<Transition> transitionsAll = new ArrayList<Transition>();
        for (int i = 0; i < 10; i++) {
            // Each new transition is a child of the previous level; the first has no parent and is
            // top-level.
            Transition parent = transitionHierarchy.isEmpty() ? null : transitionHierarchy.peek();
            Transition transition = (parent != null) ? new BasicTransition(parent) : new BasicTransition();
            transitionHierarchy.push(transition);
            transitionsAll.add(transition);
            // Each call returns at once because an ancestor already holds the lock; if a
            // sub-transition were made to wait, this single thread would hang.
            lock.lock(transition);
        }
        // Unlock them all (in the order leaf up to top-level)
        for (int i = 0; i < 10; i++) {
            for (Transition transition : transitionHierarchy) {
                assertTrue(transition.holdsLock(lock));
            }
            Transition popped = transitionHierarchy.pop();
            lock.unlock(popped);
            // While an ancestor still holds the lock, every transition in the chain, including
            // descendants already unlocked, still reports holdsLock as true.
            if (transitionHierarchy.size() > 0) {
                for (Transition transition : transitionsAll) {
                    assertTrue(transition.holdsLock(lock));
                }
            }
        }
        // Only after the top-level transition unlocks does no transition in the chain hold the
        // lock.
        for (Transition transition : transitionsAll) {
            assertFalse(transition.holdsLock(lock));
        }
    }
    
    @Test
    public void testLockPreventsOtherTransitionEntering() throws Exception {
        final Transition t1 = new BasicTransition();
        final Transition t2 = new BasicTransition();
        final AtomicReference<Exception> exception = new AtomicReference<Exception>();
        lock.lock(t1);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until t1 unlocks; an interrupt is swallowed because the finally block
                    // interrupts this thread when cleaning up.
                    lock.lock(t2);
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    exception.set(e);
                }
            }
        });
        thread.start();
        try {
            // The blocked t2 shows up as the only entry in the lock's queue.
            assertLockQueueEqualsEventually(lock, Arrays.asList(t2), TIMEOUT);
            assertFalse(t2.holdsLock(lock));
            assertTrue(thread.isAlive());
            lock.unlock(t1);
            // Unlocking t1 hands the lock to the queued t2, and the thread then returns from lock.
            assertHoldsLockEventually(lock, t2, TIMEOUT);
            thread.join();
            lock.unlock(t2);
        } finally {
            // Ends the helper thread if an assertion failed while it was still blocked.
            thread.interrupt();
        }
    }

    @Test
    public void testLockByUnfollowableTransitionCausesSubsequentLockersToFailImmediately() throws Exception {
        // t1 refuses every follower through canBeFollowedBy, so t2's lock call throws at once
        // instead of queueing.
        final Transition t1 = new UnfollowableTransition();
        final Transition t2 = new BasicTransition();

        lock.lock(t1);
        try {
            lock.lock(t2);
            fail();
        } catch (TransitionUnsatisfiableException e) {
            // Expect to (immediately) fail with said exception
        }
    }

    @Test(timeOut = TIMEOUT)
    public void testInterruptedWaiterLeavesQueue() throws Exception {
        Transition t1 = new BasicTransition();
        Transition t2 = new BasicTransition();
        lock.lock(t1);
        Thread waiter = lockInThread(t2);
        assertLockQueueEqualsEventually(lock, Arrays.asList(t2), TIMEOUT);
        // The interrupted lock call throws, and lockInThread lets the thread end quietly.
        waiter.interrupt();
        waiter.join();
        // The queue must be empty once the waiter has given up.
        assertTrue(lock.getQueue().isEmpty());
        lock.unlock(t1);
        // Would block forever behind the interrupted transition if it had stayed queued
        lock.lock(new BasicTransition());
    }

    @Test(timeOut = TIMEOUT)
    public void testSubTransitionQueuedBehindItsParentLeavesQueueWhenParentTakesLock() throws Exception {
        Transition t1 = new BasicTransition();
        Transition parent = new BasicTransition();
        // child is a sub-transition of parent, with an id made by parent.newSubTransitionId().
        Transition child = new BasicTransition(parent);
        lock.lock(t1);
        Thread parentThread = lockInThread(parent);
        assertLockQueueEqualsEventually(lock, Arrays.asList(parent), TIMEOUT);
        Thread childThread = lockInThread(child);
        // The queue is kept in arrival order, so parent comes before child.
        assertLockQueueEqualsEventually(lock, Arrays.asList(parent, child), TIMEOUT);
        lock.unlock(t1);
        // Once parent takes the lock, its queued child is let in as well, so both threads finish
        // and the queue empties.
        parentThread.join();
        childThread.join();
        assertTrue(lock.getQueue().isEmpty());
        // Each transition is released once; a new unrelated transition then locks without
        // blocking, which shows no hold is left over.
        lock.unlock(child);
        lock.unlock(parent);
        lock.lock(new BasicTransition());
    }

    /**
     * Starts a thread that tries to lock for the given transition and returns it; any exception
     * just ends the thread.
     */
    private Thread lockInThread(final Transition transition) {
        Thread result = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock(transition);
                } catch (Exception e) {
                    // an interrupted waiter just ends
                }
            }
        });
        result.start();
        return result;
    }

    /**
     * Compares the whole queue list with equals, so both contents and order must match.
     */
    private void assertLockQueueEqualsEventually(final TransitionLock lock, final List<Transition> expected, long timeout) {
        TestUtils.assertEventually(new Supplier<List<Transition>>() {
            @Override public List<Transition> get() {
                return lock.getQueue();
            }
        }, Predicates.equalTo(expected), timeout);
    }
    
    private void assertHoldsLockEventually(final TransitionLock lock, final Transition expected, long timeout) {
        TestUtils.assertEventually(new Supplier<Boolean>() {
            @Override public Boolean get() {
                return expected.holdsLock(lock);
            }
        }, timeout);
    }

    private static class BasicTransition extends Transition {
        public BasicTransition(Transition parent) {
            // Sub-transitions take their id from the parent, which ties them into its hierarchy.
            super(parent, parent.newSubTransitionId());
        }

        public BasicTransition() {
        }

        @Override
        protected void doExecute() throws Exception {
            // no-op
        }
    }

    /**
     * Returns false from canBeFollowedBy for every lock and transition, so no other transition can
     * queue behind it.
     */
    private static class UnfollowableTransition extends Transition {

        @Override
        protected void doExecute() throws Exception {
            // no-op
        }

        @Override
        public boolean canBeFollowedBy(TransitionLock lock, Transition transition) {
            return false;
        }
    }

}
