/*
 * Writes small map XML files to a temporary folder and checks Hall.parseHalls. Halls come back in
 * file order with their ID and scale. Booths are found directly under a hall and inside a Row.
 * Each booth is paired with its exhibitors value and keeps its vertices in order. A missing or
 * unparsable file gives null.
 */
package tw.melmemex.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HallTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsEachHallWithItsBoothPolygons() throws Exception {
        File xml = folder.newFile("PerfectMap.xml");
        Files.writeString(xml.toPath(), "<Map>"
                + "<Hall ID=\"H1\" scale=\"2.5\">"
                + "<B boothNo=\"A101\" exhibitors=\"e1\"><V X=\"0\" Y=\"0\"/><V X=\"10\" Y=\"0\"/><V X=\"10\" Y=\"5.5\"/></B>"
                + "<Row><B boothNo=\"A102\" exhibitors=\"e2\"><V X=\"20\" Y=\"1\"/></B></Row>"
                + "</Hall>"
                + "<Hall ID=\"H2\" scale=\"1\"/>"
                + "</Map>");

        List<Hall> halls = Hall.parseHalls(xml);

        assertEquals(2, halls.size());
        Hall hall = halls.get(0);
        assertEquals("H1", hall.hallId);
        assertEquals(2.5f, hall.scale, 0f);
        assertEquals(2, hall.booths.size());
        // Each booth is a pair of its exhibitors attribute and the booth itself.
        assertEquals("e1", hall.booths.get(0).first);
        assertEquals("A101", hall.booths.get(0).second.boothNo);
        assertEquals(3, hall.booths.get(0).second.vertices.size());
        // The third vertex keeps its decimal Y of 5.5, stored as an X,Y float pair.
        assertArrayEquals(new float[]{10f, 5.5f}, hall.booths.get(0).second.vertices.get(2), 0f);
        assertEquals("A102", hall.booths.get(1).second.boothNo);
        assertEquals(0, halls.get(1).booths.size());
    }

    @Test
    public void aMissingOrMalformedFileGivesNull() throws Exception {
        assertNull(Hall.parseHalls(new File(folder.getRoot(), "absent.xml")));
        File broken = folder.newFile("broken.xml");
        // The file stops inside the Hall tag, so parsing fails and null comes back rather than a
        // partial list.
        Files.writeString(broken.toPath(), "<Map><Hall ID=\"H1\"");
        assertNull(Hall.parseHalls(broken));
    }
}
