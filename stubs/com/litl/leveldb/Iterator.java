// Stand-in for com.litl.leveldb.Iterator (the Android LevelDB binding, not served): a cursor over
// a snapshot of an org.iq80.leveldb store. iq80 0.12 has no prev() or seekToLast(), so those
// rescan the snapshot from the start.
package com.litl.leveldb;

import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.ReadOptions;
import org.iq80.leveldb.Snapshot;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class Iterator {
    private final Snapshot snapshot;
    private final DBIterator iter;
    private Map.Entry<byte[], byte[]> current;

    Iterator(org.iq80.leveldb.DB db) {
        snapshot = db.getSnapshot();
        iter = db.iterator(new ReadOptions().snapshot(snapshot));
    }

    public void seekToFirst() {
        iter.seekToFirst();
        current = iter.hasNext() ? iter.peekNext() : null;
    }

    public void seekToLast() {
        byte[] last = null;
        iter.seekToFirst();
        while (iter.hasNext()) {
            last = iter.next().getKey();
        }
        seekTo(last);
    }

    public void seek(byte[] target) {
        iter.seek(target);
        current = iter.hasNext() ? iter.peekNext() : null;
    }

    public boolean isValid() {
        return current != null;
    }

    public void next() {
        checkValid();
        iter.next();
        current = iter.hasNext() ? iter.peekNext() : null;
    }

    public void prev() {
        checkValid();
        byte[] key = current.getKey();
        byte[] previous = null;
        iter.seekToFirst();
        while (iter.hasNext()) {
            byte[] candidate = iter.next().getKey();
            if (Arrays.equals(candidate, key)) {
                break;
            }
            previous = candidate;
        }
        seekTo(previous);
    }

    public byte[] getKey() {
        checkValid();
        return current.getKey();
    }

    public byte[] getValue() {
        checkValid();
        return current.getValue();
    }

    public void close() {
        try {
            iter.close();
            snapshot.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void seekTo(byte[] key) {
        if (key == null) {
            current = null;
        } else {
            seek(key);
        }
    }

    private void checkValid() {
        if (current == null) {
            throw new IllegalStateException("Iterator is not valid");
        }
    }
}
