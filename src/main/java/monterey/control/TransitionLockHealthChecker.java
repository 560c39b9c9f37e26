/*
 * Background monitor of the TransitionLocks. On a single scheduled thread it takes a snapshot of
 * each manager's lock and compares it with the previous snapshot for the same manager id, to add
 * up how long one transition has held the lock. When any duration passes the threshold, it logs a
 * full lock dump as a warning. Managers are gathered afresh from the BrooklynAdapter each round,
 * so managers that disappear drop out of the snapshot map. The three timings are read once, at
 * construction, from system properties with defaults; shutdown stops the schedule.
 */
package monterey.control;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import monterey.actor.ActorRef;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.venue.management.BrokerId;
import monterey.venue.management.TransitionId;
import monterey.venue.management.VenueId;

/**
 * Periodically polls the managers' {@link TransitionLock}s to check their health.
 * A manager is considered to be unhealthy if the same {@link TransitionId} has held
 * the lock for longer than {@link #lockerDurationWarningThresholdMs}.
 * 
 * If there are unhealthy managers, the current state of the locks is written to the log,
 * but limited to once per period specified by {@link #maxAutoDumpPeriodMs}.
 */
public class TransitionLockHealthChecker {
    private static final Logger LOG = new LoggerFactory().getLogger(TransitionLockHealthChecker.class);

    public static final String LOCKER_DURATION_WARNING_THRESHOLD_SYSPROP = "lockerHealthCheckDurationWarningThresholdMs";
    public static final String MAX_AUTO_DUMP_PERIOD_SYSPROP = "lockerHealthCheckMaxAutoDumpPeriodMs";
    public static final String CHECK_PERIOD_SYSPROP = "lockerHealthCheckPeriodMs";
    
    /**
     * Defaults: warn after one transition holds a lock for 20 s, dump at most once per 5 minutes,
     * and check every 10 s.
     */
    private static final long DEFAULT_LOCKER_DURATION_WARNING_THRESHOLD_MS = 20000;
    private static final long DEFAULT_MAX_AUTO_DUMP_PERIOD_MS = 300000;
    private static final long DEFAULT_CHECK_PERIOD_MS = 10000;
    
    /**
     * One thread, so runs never overlap, and lastAutoDumpTime is written only from this thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    
    private final BrooklynAdapter brooklynAdapter;
    
    private final Future<?> future;
    
    private final long lockerDurationWarningThresholdMs;
    private final long maxAutoDumpPeriodMs;
    private final long checkPeriodMs;
    
    /**
     * Keyed by manager id; each run replaces the whole map instead of changing it, and volatile
     * makes the latest published map visible to other threads.
     */
    private volatile Map<Object, LockStatusSnapshot> lockStatuses = new LinkedHashMap<Object, LockStatusSnapshot>();
    /**
     * Starts at 0, so with any realistic period the first unhealthy run produces a full dump.
     */
    private long lastAutoDumpTime = 0L;
    
    public TransitionLockHealthChecker(BrooklynAdapter brooklynAdapter) {
        this.brooklynAdapter = brooklynAdapter;
        
        this.lockerDurationWarningThresholdMs = fromSystemProperty(LOCKER_DURATION_WARNING_THRESHOLD_SYSPROP, DEFAULT_LOCKER_DURATION_WARNING_THRESHOLD_MS);
        this.maxAutoDumpPeriodMs = fromSystemProperty(MAX_AUTO_DUMP_PERIOD_SYSPROP, DEFAULT_MAX_AUTO_DUMP_PERIOD_MS);
        this.checkPeriodMs = fromSystemProperty(CHECK_PERIOD_SYSPROP, DEFAULT_CHECK_PERIOD_MS);

        LOG.debug("Starting transition-lock health-checker: checkPeriod=%d; lockerDurationWarningThreshold=%d; maxAutoDumpPeriod=%d",
                checkPeriodMs, lockerDurationWarningThresholdMs, maxAutoDumpPeriodMs);
        
        // Fixed delay with an initial delay of 0: the first check runs at once, and each later one
        // starts checkPeriodMs after the previous one finished, so a slow run delays later ones
        // instead of letting them pile up.
        future = executor.scheduleWithFixedDelay(new Runnable() {
            @Override public void run() {
                try {
                    TransitionLockHealthChecker.this.run();
                } catch (InterruptedException e) {
                    LOG.debug("Checking of transition-lock health interrupted");
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    LOG.warn(e, "Error checking transition-lock health");
                }
            }
        }, 0, checkPeriodMs, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Each property is parsed as a long number of milliseconds; when it is unset or unparsable,
     * the default is used, and an unparsable value also logs a warning.
     */
    private static long fromSystemProperty(String systemProperty, long defolt) {
        long result = defolt;
        String val = System.getProperty(systemProperty);
        if (val != null) {
            try {
                result = Long.parseLong(val);
            } catch (final NumberFormatException e) {
                LOG.warn("Invalid long for %s, value=%s, defaulting to %d", systemProperty, val, defolt);
            }
        }
        return result;
    }

    public void shutdown() {
        // Cancelling with true interrupts a run in progress; shutdownNow then shuts the executor
        // down so its thread can end.
        future.cancel(true);
        executor.shutdownNow();
    }
    
    private void run() throws Exception {
        Map<Object, LockStatusSnapshot> oldLockStatuses = this.lockStatuses;
        Map<Object, LockStatusSnapshot> newLockStatuses = new LinkedHashMap<Object, LockStatusSnapshot>();
        
        Iterable<? extends AbstractMontereyManager> managers = getAllManagers();
        Map<AbstractMontereyManager, String> unhealthyManagers = Maps.newLinkedHashMap();
        
        for (final AbstractMontereyManager manager : managers) {
            Object managerId = manager.getId();
            LockStatusSnapshot oldLockStatus = oldLockStatuses.get(managerId);
            // With no old snapshot (a new manager, or the first run), the duration is 0.
            LockStatusSnapshot newLockStatus = new LockStatusSnapshot(oldLockStatus, manager.mutex());
            
            newLockStatuses.put(managerId, newLockStatus);

            // Duration adds up the time between snapshots for as long as the same transition holds
            // the lock; snapshots at 0, 10000 and 20000 ms give 20000.
            if (newLockStatus.lockerDuration > lockerDurationWarningThresholdMs) {
                // The message says "at least" because the hold began some time before the first
                // snapshot that saw this locker.
                unhealthyManagers.put(manager, manager+" lock held by "+newLockStatus.lockerId+" for at least "+newLockStatus.lockerDuration+"ms");
            }
        }
        
        // Publishing the new map drops the ids of managers that getAllManagers no longer returns.
        lockStatuses = newLockStatuses;

        // A dump is attempted only when at least one manager is over the threshold, and even then
        // the dump period may reduce it to a one-line notice.
        if (unhealthyManagers.size() > 0) {
            logAllIfNotDoneRecently(managers, unhealthyManagers.values());
        }
    }

    /**
     * Order of the result: venue group, broker group, then the venue, broker and actor managers; a
     * lookup that gives null for an id is skipped.
     */
    private Iterable<? extends AbstractMontereyManager> getAllManagers() {
        Collection<VenueId> venueIds = brooklynAdapter.lookupAllVenueIds();
        Collection<BrokerId> brokerIds = brooklynAdapter.lookupAllBrokerIds();
        Collection<ActorRef> actorRefs = brooklynAdapter.lookupAllActorRefs();
        
        GroupManager venueGroupManager = brooklynAdapter.getVenueGroupManager();
        GroupManager brokerGroupManager = brooklynAdapter.getBrokerGroupManager();
        
        return Iterables.concat(
                ImmutableList.of(venueGroupManager), 
                ImmutableList.of(brokerGroupManager), 
                removeNulls(brooklynAdapter.lookupVenueManagers(venueIds).values()),
                removeNulls(brooklynAdapter.lookupBrokerManagers(brokerIds).values()),
                removeNulls(brooklynAdapter.lookupActorManagers(actorRefs).values()));
    }
    
    private <T> Iterable<T> removeNulls(Iterable<T> orig) {
        return Iterables.filter(orig, Predicates.notNull());
    }

    private void dumpAllIfNotDoneRecently(PrintStream out, Iterable<? extends AbstractMontereyManager> managers, Collection<String> errs) {
        // Example: with the 300000 ms default, after a dump at time t, another unhealthy run at
        // t+10000 prints only the one-line notice with the first error.
        long timeSinceLastDump = System.currentTimeMillis() - lastAutoDumpTime;
        if (timeSinceLastDump > maxAutoDumpPeriodMs) {
            lastAutoDumpTime = System.currentTimeMillis();
            
            dumpAll(out, managers, errs);
        } else {
            // Called from run, errs is never empty, so the notice shows the first unhealthy
            // manager's message.
            out.println("Detected suspicious locking behaviour, but have auto-dumped recently"+(errs.isEmpty() ? "" : "; e.g. "+Iterables.get(errs, 0)));
        }
    }
    
    private void logAllIfNotDoneRecently(Iterable<? extends AbstractMontereyManager> managers, Collection<String> errs) {
        // If we run out of memory try dumping to System.out
        try {
            // Builds the whole dump in memory, so it reaches the log as one warning entry and not
            // line by line.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dumpAllIfNotDoneRecently(new PrintStream(baos), managers, errs);
            LOG.warn(baos.toString());
        } catch (OutOfMemoryError e) {
            // The fallback calls dumpAll directly, so it skips the once-per-period check.
            dumpAll(System.out, managers, errs);
        }
    }
    
    private void dumpAll(PrintStream out, Iterable<? extends AbstractMontereyManager> managers, Collection<String> errs) {
        out.println("Lock-dump:");
        if (errs != null && errs.size() > 0) {
            out.println("\tSuspicious behaviour detected:");
            for (String err : errs) {
                out.println("\t\t"+err);
            }
        }
        out.println("\tManagers:");
        
        for (AbstractMontereyManager manager : managers) {
            // Reads the map run has just published, so the durations shown match the ones that
            // triggered the dump.
            LockStatusSnapshot lockStatus = lockStatuses.get(manager.getId());
            if (lockStatus == null) {
                // A manager with no stored snapshot is shown with a fresh one, whose duration is
                // 0.
                lockStatus = new LockStatusSnapshot(null, manager.mutex());
            }
            out.println("\t\t"+manager+": "+lockStatus);
        }
    }
    
    /**
     * View of one lock at one moment; it refers to the previous snapshot only to compute the
     * running duration.
     */
    private static class LockStatusSnapshot {
        final long timestamp = System.currentTimeMillis();
        final TransitionId lockerId;
        final int queueLength;
        final long lockerDuration;
        
        LockStatusSnapshot(LockStatusSnapshot old, TransitionLock lock) {
            Transition locker = lock.getLocker();
            lockerId = (locker != null) ? locker.getTransitionId() : null;
            queueLength = lock.getQueue().size();
            
            // Zero when unlocked, when there is no previous snapshot, or when the locker changed;
            // otherwise the previous duration plus the time since the previous snapshot.
            lockerDuration = (lockerId == null || old == null || !lockerId.equals(old.lockerId)) ? 0 : old.lockerDuration + timestamp - old.timestamp;
        }
        
        @Override public String toString() {
            return (lockerId != null) 
                    ? "locker="+lockerId+"; duration="+lockerDuration+"ms"+"; queueLength="+queueLength
                    : "not-locked";
        }
    }
}
