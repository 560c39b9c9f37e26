/*
 * A test transition that takes write locks on the given managers through TransitionLockExecutor,
 * counts down executingLatch once they are held, then blocks until continuationLatch is released.
 * Callers await executingLatch to know the locks are held, and count down continuationLatch to let
 * the transition finish and release them.
 */
package monterey.control;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class BlockingTransition extends Transition {

    private final CountDownLatch executingLatch;
    private final CountDownLatch continuationLatch;
    private final Iterable<? extends AbstractMontereyManager> toWriteLock;

    public BlockingTransition(CountDownLatch executingLatch, CountDownLatch continuationLatch, Iterable<? extends AbstractMontereyManager> toWriteLock) {
        this.executingLatch = executingLatch;
        this.continuationLatch = continuationLatch;
        this.toWriteLock = toWriteLock;
    }

    @Override
    protected void doExecute() throws Exception {
        new TransitionLockExecutor(this)
                .writeLock(toWriteLock)
                .execute(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        executingLatch.countDown();
                        // Blocks with the locks still held, so every other transition that needs
                        // them queues until the continuation latch opens or this thread is
                        // interrupted.
                        continuationLatch.await();
                        return null;
                    }
                });
    }

}
