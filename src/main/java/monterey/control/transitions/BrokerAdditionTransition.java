/*
 * Adds a broker to every known venue. Holding a read lock on the venue group and write locks on
 * the broker group and the broker, it submits one add-and-wait task per venue to the adapter's
 * executor, so venues are updated in parallel, and then waits on every submitted task before
 * deciding the outcome. Failures whose cause chain holds TransitionUnsatisfiableException or
 * InstanceNotFoundException are logged and otherwise ignored; a venue id with no manager, or any
 * other failure, fails the transition once all submitted tasks are done.
 */
package monterey.control.transitions;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.management.InstanceNotFoundException;

import monterey.control.BrokerManager;
import monterey.control.GroupManager;
import monterey.control.Transition;
import monterey.control.TransitionLockExecutor;
import monterey.control.TransitionUnsatisfiableException;
import monterey.control.VenueManager;
import monterey.logging.Logger;
import monterey.logging.LoggerFactory;
import monterey.util.Throwables2;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

public class BrokerAdditionTransition extends Transition {

	private static final Logger LOG = new LoggerFactory().getLogger(BrokerAdditionTransition.class);

	private final BrokerId brokerId;

	public BrokerAdditionTransition(BrokerId brokerId) {
		this.brokerId = Preconditions.checkNotNull(brokerId, "brokerId");
	}

	@Override
	protected void doExecute() throws Exception {
		final GroupManager brokerGroup = brooklynAdapter.getBrokerGroupManager();
		final GroupManager venueGroup = brooklynAdapter.getVenueGroupManager();
		final BrokerManager broker = brooklynAdapter.lookupBrokerManager(brokerId);
		final ExecutorService executor = brooklynAdapter.getExecutor();
		
		new TransitionLockExecutor(this)
				.readLock(venueGroup)
				.writeLock(brokerGroup, broker)
				.execute(new Callable<Void>() {
					@Override
					public Void call() throws InterruptedException, TransitionUnsatisfiableException {
						Collection<VenueId> venueIds = brooklynAdapter.lookupAllVenueIds();
						Collection<Future<?>> futures = new ArrayList<Future<?>>();
						TransitionUnsatisfiableException notFound = null;
						ExecutionException failure = null;
						for (VenueId venueId : venueIds) {
							final VenueManager venue = brooklynAdapter.lookupVenueManager(venueId);
							if (venue != null) {
								Future<?> future = executor.submit(new Callable<Void>() {
									@Override public Void call() throws Exception {
										// Each task waits on this transition's own id, so a future
										// completes only after its venue has finished adding the
										// broker.
										venue.addBroker(getTransitionId(), brokerId);
										venue.waitForTransition(getTransitionId());
										return null;
									}});
								futures.add(future);
							} else {
								// Thrown once the adds already submitted have finished.
								notFound = new TransitionUnsatisfiableException("Venue "+venueId+" not found");
								// Stops submitting at the first missing venue; venues later in the
								// collection are never asked to add the broker.
								break;
							}
						}
						// Every future is awaited even after a failure, so no submitted add is
						// still running when the transition reports its result.
						for (Future<?> future : futures) { 
							try {
								future.get();
							} catch (ExecutionException e) {
								LOG.warn(e, "Failed to add broker %s to venue", brokerId);
								if ((Throwables2.getFirstThrowableOfType(e, TransitionUnsatisfiableException.class) != null) ||
										Throwables2.getFirstThrowableOfType(e, InstanceNotFoundException.class) != null) {
									// expected
								} else {
									// Any other failure stops the transition, once the remaining
									// futures are awaited.
									if (failure == null) failure = e;
								}
							}
						}
						// A missing venue takes precedence over a task failure when both occur.
						if (notFound != null) throw notFound;
						// Only the first unexpected failure is rethrown; Guava's propagate wraps
						// the checked ExecutionException in a RuntimeException.
						if (failure != null) throw Throwables.propagate(failure);
						return null;
					}});
	}
}
