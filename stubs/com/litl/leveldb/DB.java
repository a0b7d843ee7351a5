// Stand-in for com.litl.leveldb.DB (the Android LevelDB binding, not served): hands on to the
// pure Java org.iq80.leveldb implementation.
package com.litl.leveldb;

import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

public class DB {
    private final File path;
    private org.iq80.leveldb.DB db;

    public DB(File path) {
        this.path = path;
    }

    public synchronized void open() {
        if (db != null) {
            return;
        }
        path.mkdirs();
        try {
            db = Iq80DBFactory.factory.open(path, new Options().createIfMissing(true));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void close() {
        if (db == null) {
            return;
        }
        try {
            db.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            db = null;
        }
    }

    /**
     * Deletes the store's files and opens it again empty.
     */
    public synchronized void destroy() {
        close();
        try {
            Iq80DBFactory.factory.destroy(path, new Options());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        open();
    }

    public void put(byte[] key, byte[] value) {
        opened().put(key, value);
    }

    public byte[] get(byte[] key) {
        return opened().get(key);
    }

    public void delete(byte[] key) {
        opened().delete(key);
    }

    public Iterator iterator() {
        return new Iterator(opened());
    }

    private synchronized org.iq80.leveldb.DB opened() {
        if (db == null) {
            throw new IllegalStateException("DB is closed: " + path);
        }
        return db;
    }
}
