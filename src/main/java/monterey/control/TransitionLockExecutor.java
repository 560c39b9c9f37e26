package monterey.control;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Allows a task to be executed with monitors on managers. 
 * E.g.
 * {@code
 *      new TransitionLockExecutor(transition)
 *              .readLock(venueMgr)
 *              .writeLock(actorMgr2, actorMgr3)
 *              .execute(task);
 * }
 * 
 */
public class TransitionLockExecutor {
    
    /**
     * The same manager may appear twice; the lock is reentrant, so it is taken and released once
     * per occurrence.
     */
    private final List<TransitionLock> locks = new ArrayList<>();
    private final Transition transition;
    
    public TransitionLockExecutor(Transition val) {
        transition = Preconditions.checkNotNull(val, "val");
    }
    
    public TransitionLockExecutor readLock(AbstractMontereyManager val) {
        // Read locks are exclusive exactly like write locks.
        return writeLock(val);
    }

    public TransitionLockExecutor readLock(AbstractMontereyManager ... vals) {
        return writeLock(vals);
    }

    public TransitionLockExecutor readLock(Iterable<? extends AbstractMontereyManager> vals) {
        return writeLock(vals);
    }

    public TransitionLockExecutor writeLock(AbstractMontereyManager val) {
        this.locks.add(Preconditions.checkNotNull(val, "val").mutex());
        return this;
    }

    public TransitionLockExecutor writeLock(AbstractMontereyManager ... vals) {
        Preconditions.checkNotNull(vals, "vals");
        for (AbstractMontereyManager val : vals) {
            this.locks.add(Preconditions.checkNotNull(val, "vals=%s", Arrays.toString(vals)).mutex());
        }
        return this;
    }

    public TransitionLockExecutor writeLock(Iterable<? extends AbstractMontereyManager> vals) {
        Preconditions.checkNotNull(vals, "vals");
        for (AbstractMontereyManager val : vals) {
            this.locks.add(Preconditions.checkNotNull(val, "vals=%s", vals).mutex());
        }
        return this;
    }
    
    /**
     * Executes the callable with the locks it has acquired via readLock or writeLock calls.
     * 
     * The locks are taken in order of ascending id (using lexicographic order of toString)
     * to avoid deadlock situations.
     * 
     * @throws Exception If the task does.
     */
    public <T> T execute(Callable<T> task) throws Exception {
        Preconditions.checkNotNull(task, "task");
        
        // Sorting by lockee id makes executors with overlapping managers acquire in the same
        // order, avoiding deadlock.
        Collections.sort(locks);
        
        // Tracks only locks actually acquired, so a failure partway releases just those.
        Collection<TransitionLock> locked = new ArrayList<>();
        try {
            for (TransitionLock lock : locks) {
                lock.lock(transition);
                locked.add(lock);
            }
            return task.call();
        } finally {
            // Runs even if lock() or the task throws; locks are released in acquisition order.
            for (TransitionLock lock : locked) {
                lock.unlock(transition);
            }
        }
    }
    
    public void execute(Runnable task) {
        try {
            execute(Executors.callable(task));
        } catch (Exception e) {
            // Checked exceptions are wrapped in RuntimeException; unchecked ones are rethrown as
            // they are.
            throw Throwables.propagate(e);
        }
    }
}
