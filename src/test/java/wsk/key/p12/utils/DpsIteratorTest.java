/*
 * Checks DpsIterator's visiting order: walk fills a list with 0 to size-1, so each yielded value
 * equals its own index, and then drains the iterator from start.
 */
package wsk.key.p12.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DpsIteratorTest {

    private static List<Integer> walk(int size, int start, DpsIterator.TraversalType type) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < size; i++) list.add(i);
        List<Integer> order = new ArrayList<>();
        DpsIterator<Integer> it = new DpsIterator<>(list, start, type, false);
        while (it.hasNext()) order.add(it.next());
        return order;
    }

    @Test
    public void walksOutwardFromTheStartAlternatingSides() {
        // Starting from index 2 of five, the low-first order goes one below, then one above, then
        // two below and two above.
        assertEquals(Arrays.asList(2, 1, 3, 0, 4), walk(5, 2, DpsIterator.TraversalType.OUTWARD_LOW_INDEX_FIRST));
        assertEquals(Arrays.asList(2, 3, 1, 4, 0), walk(5, 2, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST));
    }
}
