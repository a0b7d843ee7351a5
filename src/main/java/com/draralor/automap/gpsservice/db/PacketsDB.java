/*
 * Declares a timestamp-keyed store for serialized packets. Each packet is saved as either a point
 * or a gauges packet, and the store keeps a count, an optional size limit, bulk deletion of the
 * earliest entries and a cursor for reading the entries back.
 */
package com.draralor.automap.gpsservice.db;

import com.draralor.automap.gpsservice.protobuf.AutomapGS;

import java.io.IOException;

public interface PacketsDB {
    public void savePointPacket(long unixtime, AutomapGS.Packet packet);

    public void saveGaugesPacket(long unixtime, AutomapGS.Packet packet);

    /**
     * Returns how many packets were actually deleted, which can be fewer than requested.
     */
    public long deleteFirstPackets(long count);

    public interface Iterator {

        public boolean isValid();

        public void next();

        public void prev();

        public AutomapGS.Packet getPacket() throws IOException;

        /**
         *
         * @param ts accepts unix timestamp
         */
        public void seekPoint(long ts);

        /**
         *
         * @param ts accepts unix timestamp
         */
        public void seekGauges(long ts);

        public void seekToFirst();

        public void seekToLast();

        public void close();

        public String getKey();

        /**
         * Tells whether the cursor sits on the store's count record rather than on a packet.
         */
        public boolean isCount();

        public boolean isPacket(String key);
    }

    public long count();

    public void clear();

    public void close();

    public void open();

    public boolean isOpen();

    public void setMaxSize(long size);

    public PacketsDB.Iterator iterator();
}
