/*
 * Manager with no entity of its own, only a display name and its own TransitionLock, so
 * transitions can lock a whole group through it; both its id and its string form are
 * "group(name)".
 */
package monterey.control;

public class GroupManager implements AbstractMontereyManager {
    private final String displayName;

    private final TransitionLock mutex;
    
    public GroupManager(String displayName) {
        this.displayName = displayName;
        this.mutex = new TransitionLock(this);
    }

    @Override
    public TransitionLock mutex() {
        return mutex;
    }

    @Override
    public String getId() {
        return String.format("group(%s)", displayName);
    }
    
    @Override
    public String toString() {
        return getId();
    }
}
