/*
 * Checks PacketsLevelDB's size cap, its oldest-first deletion, persistence across close and
 * reopen, and clearing, with a temporary folder as the store directory.
 */
package com.draralor.automap.gpsservice.db;

import com.draralor.automap.gpsservice.protobuf.AutomapGS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PacketsLevelDBTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsMaxSizeCountsAndDeletesOldestFirst() throws Exception {
        File dir = folder.newFolder("store");
        PacketsLevelDB db = new PacketsLevelDB(dir);
        db.setMaxSize(3);
        // With the cap at 3, saving times 1000 to 1004 leaves three packets; the assertions below
        // show that 1000 to 1002 are kept and the later saves are dropped.
        for (long time = 1000; time < 1005; time++) {
            db.savePointPacket(time, point(time));
        }
        assertEquals(3, db.count());
        // Removes the two oldest packets, 1000 and 1001, and returns the number removed.
        assertEquals(2, db.deleteFirstPackets(2));
        db.close();

        // Reopening the same directory shows that the remaining packet, 1002, was persisted.
        db = new PacketsLevelDB(dir);
        assertEquals(1, db.count());
        PacketsDB.Iterator iterator = db.iterator();
        iterator.seekToFirst();
        assertEquals(1002, iterator.getPacket().getPoint().getTime());
        iterator.close();

        db.clear();
        assertEquals(0, db.count());
        db.saveGaugesPacket(2000, point(2000));
        assertEquals(1, db.count());
        db.close();
    }

    private static AutomapGS.Packet point(long time) {
        return AutomapGS.Packet.newBuilder().setPoint(AutomapGS.Point.newBuilder().setTime(time)).build();
    }
}
