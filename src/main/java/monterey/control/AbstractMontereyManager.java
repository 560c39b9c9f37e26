/*
 * Common contract for managed entities: an identifier and the TransitionLock that guards them.
 */
package monterey.control;

public interface AbstractMontereyManager {
    Object getId();
    TransitionLock mutex();
}
