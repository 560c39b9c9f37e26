/*
 * Exercises TransitionLockExecutor with two group managers, a and b, and inspects their mutex()
 * locks for the queue and the current locker. A cached thread pool lets transitions contend at the
 * same time. Each test gets fresh managers and a fresh pool, so no lock state carries over between
 * tests.
 */
package monterey.control;

import static org.mockito.Mockito.mock;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.fail;

import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import monterey.test.TestUtils;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class TransitionLockExecutorTest {

    private static final long TIMEOUT_MS = 5000;

    private GroupManager a;
    private GroupManager b;
    private ExecutorService executor;

    @BeforeMethod(alwaysRun = true)
    public void setUp() {
        a = new GroupManager("a");
        b = new GroupManager("b");
        executor = Executors.newCachedThreadPool();
    }

    @AfterMethod(alwaysRun = true)
    public void tearDown() {
        // shutdownNow interrupts the pool threads, so a transition still blocked after a failed
        // test does not outlive it.
        executor.shutdownNow();
    }

    /**
     * While a holder keeps a, the first task queues on a and the second, given b first, must not
     * take b ahead of a: otherwise each would wait for the lock the other holds.
     */
    @Test
    public void testTasksGivenLocksInOppositeOrdersBothFinish() throws Exception {
        CountDownLatch holding = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Future<?> holder = execute(new BlockingTransition(holding, release, ImmutableList.of(a)));
        holding.await();

        Future<?> first = execute(new BlockingTransition(new CountDownLatch(1), new CountDownLatch(0), ImmutableList.of(a, b)));
        Future<?> second = execute(new BlockingTransition(new CountDownLatch(1), new CountDownLatch(0), ImmutableList.of(b, a)));
        // Waiting until two transitions are queued on a means both later ones are parked behind
        // the holder before it lets go, so the release does not race their startup.
        TestUtils.assertEventually(new Supplier<Integer>() {
            @Override public Integer get() {
                return a.mutex().getQueue().size();
            }
        }, Predicates.equalTo(2), TIMEOUT_MS);
        release.countDown();

        // Each get is bounded by the 5000 ms timeout, so a deadlock fails the test with a
        // TimeoutException instead of hanging it.
        holder.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        first.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        second.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    @Test
    public void testFailingTaskReleasesItsLocks() throws Exception {
        Transition transition = new BlockingTransition(new CountDownLatch(1), new CountDownLatch(0), ImmutableList.<GroupManager>of());
        try {
            new TransitionLockExecutor(transition).writeLock(a, b).execute(new Callable<Void>() {
                @Override public Void call() throws Exception {
                    throw new Exception("task failed");
                }});
            // fail throws AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it when execute returns normally.
            fail();
        } catch (Exception e) {
            assertNull(a.mutex().getLocker());
            assertNull(b.mutex().getLocker());
        }
    }

    private Future<?> execute(final Transition transition) {
        // A Mockito mock adapter answers every call with defaults such as null, false or an empty
        // collection.
        transition.setBrooklynAdapter(mock(BrooklynAdapter.class));
        return executor.submit(new Callable<Void>() {
            @Override public Void call() throws Exception {
                transition.execute();
                return null;
            }});
    }
}
