// Stand-in for the venue program and its broker, which are not part of this library (see README).
package monterey.venue.management.metrics;

/**
 * Named by the venue's interfaces; no job of the control plane uses its members.
 */
public interface ActorMetrics {
}
