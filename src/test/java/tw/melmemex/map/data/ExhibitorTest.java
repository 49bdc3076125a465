/*
 * Exhibitor equality and hashing go by the third constructor argument. Two exhibitors sharing E7
 * count as one even when floor, name and booth differ, and an exhibitor with only E7 set still
 * finds it.
 */
package tw.melmemex.map.data;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExhibitorTest {

    @Test
    public void exhibitorsWithTheSameIdAreOneExhibitorInAHashSet() {
        Set<Exhibitor> exhibitors = new HashSet<>();
        exhibitors.add(new Exhibitor("B1", "F1", "E7", "P7", "C1", "Acme", "A101", null));
        exhibitors.add(new Exhibitor("B1", "F2", "E7", "P7", "C1", "Acme Ltd", "A102", null));

        assertEquals(1, exhibitors.size());
        assertTrue(exhibitors.contains(new Exhibitor(null, null, "E7", null, null, null, null, null)));
    }
}
