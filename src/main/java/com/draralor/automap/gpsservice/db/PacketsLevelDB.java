/*
 * Stores packets in LevelDB under keys made of the decimal unixtime followed by "_point" or
 * "_gauge". The number of stored packets is kept in an extra "_count" record as 8 bytes and cached
 * in mCount. Saving, deleting and clearing all update that count through saveCount, so the count
 * record and the cache stay in step. LevelDBIterator wraps the raw LevelDB cursor and skips over
 * the count record when reading packets.
 */
package com.draralor.automap.gpsservice.db;

import android.util.Log;

import com.google.protobuf.CodedInputStream;
import com.draralor.automap.gpsservice.GpsService;
import com.draralor.automap.gpsservice.protobuf.AutomapGS;
import com.draralor.automap.gpsservice.utils.Utils;
import com.litl.leveldb.DB;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class PacketsLevelDB implements PacketsDB {
    private static final String LOG_TAG = "PacketsLevelDB";
    private static final byte[] COUNT_NAME = Utils.bytes("_count");
    private static final String POINT_PREFIX = "_point";
    private static final String GAUGE_PREFIX = "_gauge";

    private final DB db;
    private boolean opened = false;
    private long maxSize = 0;
    /**
     * -1 means the count has not been loaded from the database yet.
     */
    private long mCount = -1;

    /**
     * A LOCK file left in the database directory is deleted before open(), so that leftover file
     * does not stop the database from opening.
     */
    public PacketsLevelDB(File dbPath) {
        db = new DB(dbPath);
        File lock = lockPath(dbPath);
        if (lock.exists()) {
            lock.delete();
        }
        open();
    }

    private synchronized File lockPath(File dbPath) {
        return new File(dbPath.getAbsolutePath(), "LOCK");
    }

    public void savePacket(String prefix, long unixtime, AutomapGS.Packet packet) {
        // A maxSize of 0 means no limit. Once the count reaches the limit, packets are dropped
        // without notice, including ones that would only overwrite. For example, with a limit of 3
        // and a count of 3, nothing is written.
        if (maxSize <= 0 || count() < maxSize) {
            // For example, a point packet at 1500000000 is stored under "1500000000_point".
            byte[] key = Utils.bytes(String.valueOf(unixtime).concat(prefix));
            // A packet with the same time and prefix overwrites the earlier one, so the count
            // grows only for a new key.
            boolean added = db.get(key) == null;
            db.put(key, packet.toByteArray());
            if (added) {
                incrementCount();
            }
        }
    }

    @Override
    public void savePointPacket(long unixtime, AutomapGS.Packet packet) {
        savePacket(POINT_PREFIX, unixtime, packet);
    }

    @Override
    public void saveGaugesPacket(long unixtime, AutomapGS.Packet packet) {
        savePacket(GAUGE_PREFIX, unixtime, packet);
    }

    @Override
    public long deleteFirstPackets(long count) {
        long cnt = 0;
        com.litl.leveldb.Iterator iter = db.iterator();
        try {
            iter.seekToFirst();
            while (iter.isValid() && cnt < count) {
                if (!Arrays.equals(iter.getKey(), COUNT_NAME)) {
                    db.delete(iter.getKey());
                    cnt++;
                }
                iter.next();
            }
        } finally {
            iter.close();
            saveCount(count() - cnt);
        }
        return cnt;

    }

    @Override
    public PacketsDB.Iterator iterator() {
        return new LevelDBIterator(db.iterator());
    }

    private void incrementCount() {
        long size = count();
        size += 1;
        saveCount(size);
    }

    private void decrementCount() {
        long size = count();
        size -= 1;
        saveCount(size);
    }

    /**
     * Loads the count on first use only. A missing record, or one that is not 8 bytes long, resets
     * the stored count to 0.
     */
    private long readCount() {
        if (mCount == -1) {
            byte[] sizeArr = db.get(COUNT_NAME);
            if (sizeArr != null && sizeArr.length == 8) {
                mCount = Utils.bytesToLong(sizeArr);
            } else {
                saveCount(0);
            }
        }
        return mCount;
    }

    /**
     * Updates the cache and the stored record together, which keeps later reads of mCount in step
     * with the database.
     */
    private void saveCount(long count) {
        mCount = count;
        db.put(COUNT_NAME, Utils.longToBytes(count));
    }

    @Override
    public long count() {
        return readCount();
    }

    @Override
    public void clear() {
        if (GpsService.LOGGING)
            Log.d(LOG_TAG, "leveldb size:" + String.valueOf(count()));

        // After the data is destroyed, the count record is written again as 0, so count() returns
        // 0 without reloading.
        db.destroy();
        saveCount(0);

        if (GpsService.LOGGING)
            Log.d(LOG_TAG, "clear. leveldb size:" + String.valueOf(count()));
    }

    @Override
    public void close() {
        db.close();
        opened = false;
    }

    @Override
    public void open() {
        db.open();
        opened = true;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    @Override
    public void setMaxSize(long size) {
        // A negative size is stored as 0, which turns the limit off.
        maxSize = size <= 0 ? 0 : size;
    }

    public static class LevelDBIterator implements PacketsDB.Iterator {
        private static final String LOG_TAG = "LevelDBIterator";
        private final com.litl.leveldb.Iterator mIter;

        public LevelDBIterator(com.litl.leveldb.Iterator iterator) {
            mIter = iterator;
        }

        @Override
        public boolean isValid() {
            return mIter.isValid();
        }

        @Override
        public void next() {
            mIter.next();
        }

        @Override
        public void prev() {
            mIter.prev();
        }

        /**
         * When the cursor sits on the count record, it moves one step forward first. This moves
         * the caller's cursor too. An invalid position throws IOException, and otherwise the value
         * is parsed as a Packet.
         */
        @Override
        public AutomapGS.Packet getPacket() throws IOException {
            if (mIter.isValid() && isCount()) {
                next();
            }
            if (!mIter.isValid()) {
                throw new IOException("Invalid Iterator");
            }
            CodedInputStream cis = CodedInputStream.newInstance(mIter.getValue());
            return AutomapGS.Packet.parseFrom(cis);
        }


        /**
         * Builds the key the same way savePacket does, so seekPoint(t) lands on the packet saved
         * at t, or on the next key after it if there is none.
         */
        public void seek(String prefix, long unixtime) {
            mIter.seek(Utils.bytes(String.valueOf(unixtime).concat(prefix)));
        }

        @Override
        public void seekPoint(long unixtime) {
            seek(POINT_PREFIX, unixtime);
        }

        @Override
        public void seekGauges(long unixtime) {
            seek(GAUGE_PREFIX, unixtime);
        }

        @Override
        public void seekToFirst() {
            mIter.seekToFirst();
        }

        @Override
        public void seekToLast() {
            mIter.seekToLast();
        }

        @Override
        public void close() {
            mIter.close();
        }

        /**
         * Decodes the raw key as UTF-8 and returns "" if the encoding is not supported.
         */
        @Override
        public String getKey() {
            String key = "";
            try {
                key = new String(mIter.getKey(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return key;
        }

        @Override
        public boolean isCount() {
            return Arrays.equals(mIter.getKey(), COUNT_NAME);
        }

        /**
         * Checks only the key's suffix and does not look at the cursor. For example,
         * "1500000000_gauge" is a packet, while "_count" is not.
         */
        @Override
        public boolean isPacket(String key) {
            if (key.endsWith(POINT_PREFIX) || key.endsWith(GAUGE_PREFIX)) return true;
            return false;
        }
    }
}
