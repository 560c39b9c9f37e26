/*
 * All three assertions poll every 10 ms on the calling thread with uninterruptible sleeps. Those
 * sleeps keep going through an interrupt and set the thread's interrupt status again afterwards.
 */
package monterey.test;

import static org.testng.Assert.assertTrue;
import static org.testng.Assert.fail;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Supplier;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.TimeUnit;

/**
 * Assertions on state that other threads change: each polls until it holds or the time is up.
 */
public class TestUtils {

    private static final long POLL_PERIOD_MS = 10;

    public static <T> void assertEventually(Supplier<T> supplier, Predicate<? super T> predicate, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The value is read once before any deadline check, so a predicate that already holds
        // passes even with a zero timeout.
        T val = supplier.get();
        while (!predicate.apply(val)) {
            // The deadline is checked only after a failed read, so at least one read always
            // happens and the wait can overrun the timeout by about one poll.
            if (System.currentTimeMillis() > deadline) {
                fail("Not satisfied within "+timeoutMs+"ms; last value "+val);
            }
            Uninterruptibles.sleepUninterruptibly(POLL_PERIOD_MS, TimeUnit.MILLISECONDS);
            val = supplier.get();
        }
    }

    public static void assertEventually(Supplier<Boolean> supplier, long timeoutMs) {
        assertEventually(supplier, Predicates.equalTo(Boolean.TRUE), timeoutMs);
    }

    public static <T> void assertContinually(Supplier<T> supplier, Predicate<? super T> predicate, long durationMs) {
        long deadline = System.currentTimeMillis() + durationMs;
        // The do-while checks at least once even for a zero duration, and a failing value fails at
        // once without waiting out the duration.
        do {
            T val = supplier.get();
            assertTrue(predicate.apply(val), "Not satisfied throughout "+durationMs+"ms; value "+val);
            Uninterruptibles.sleepUninterruptibly(POLL_PERIOD_MS, TimeUnit.MILLISECONDS);
        } while (System.currentTimeMillis() < deadline);
    }

    /**
     * Runs the task until it completes without throwing; past the timeout, rethrows its last error.
     */
    public static void assertSucceedsEventually(Runnable task, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                task.run();
                return;
            } catch (RuntimeException | AssertionError e) {
                if (System.currentTimeMillis() > deadline) {
                    // The error rethrown is the one from the last attempt.
                    throw e;
                }
            }
            Uninterruptibles.sleepUninterruptibly(POLL_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }
}
