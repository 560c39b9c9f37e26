package monterey.control.mockbrooklyn;

import com.google.common.base.Predicate;
import com.google.common.collect.ForwardingSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * A live view of the elements of a set that the predicate accepts, tested afresh on each read.
 */
public class FilteringSet<T> extends ForwardingSet<T> {

    private final Set<T> filtered;

    public FilteringSet(Set<T> unfiltered, Predicate<? super T> predicate) {
        // Sets.filter gives a view, so adding an element the predicate rejects throws
        // IllegalArgumentException.
        this.filtered = Sets.filter(unfiltered, predicate);
    }

    @Override
    protected Set<T> delegate() {
        return filtered;
    }
}
