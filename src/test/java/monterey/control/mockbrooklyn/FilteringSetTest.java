/*
 * Tests that a FilteringSet built from a source set and a predicate behaves as a set holding only
 * the matching elements, checked once through set equality and once by iterating it.
 */
package monterey.control.mockbrooklyn;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import org.testng.Assert;
import org.testng.annotations.Test;

public class FilteringSetTest {

    private Predicate<Integer> isEvenFilter = new Predicate<Integer>() {
        @Override
        public boolean apply(Integer input) {
            // The null check keeps a null element from being unboxed, so nulls are rejected; for
            // example 4 % 2 is 0 and is kept, while 3 % 2 is 1 and is dropped.
            return (input != null) && (input % 2) == 0;
        }
    };

    @Test
    public void testFilteredSetEqualsSetWithOnlyFilteredValues() throws Exception {
        ImmutableSet<Integer> all = ImmutableSet.of(1,2,3,4,5);
        Set<Integer> filtered = new FilteringSet<Integer>(all, isEvenFilter);
        // Of 1 to 5, only 2 and 4 pass the even filter.
        Assert.assertEquals(filtered, ImmutableSet.of(2,4));
    }
    @Test
    public void testFilteredSetHasIteratorWithOnlyFilteredValues() throws Exception {
        ImmutableSet<Integer> all = ImmutableSet.of(1,2,3,4,5);
        Set<Integer> filtered = new FilteringSet<Integer>(all, isEvenFilter);
        Set<Integer> iterVals = new HashSet<Integer>();
        // Iteration is checked on its own, and the values are collected into a HashSet so their
        // order does not affect the assertion.
        for (Integer i : filtered) {
            iterVals.add(i);
        }
        Assert.assertEquals(iterVals, ImmutableSet.of(2,4));
    }
}
