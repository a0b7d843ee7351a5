/*
 * Collects settings for Config through chained setters that each return this, and starts every
 * field with a default. The defaults are port 5555, a bearing difference of 10, a 10 MiB database
 * limit, the NORMAL period intervals, a database directory in the cache, a distance of 3, an
 * accuracy limit of 100 and GPS as the only provider. The host has no default. It must be set
 * through setHost or setUrl before build(), which passes this builder to the Config constructor to
 * copy every getter's value.
 */
package com.draralor.automap.gpsservice.config;

import android.content.Context;
import android.util.Log;

import com.draralor.automap.gpsservice.Period;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.Set;

public class ConfigBuilder {
    private static final int PORT_DEFAULT = 5555;
    private static final int MIN_BEARING_DIF_DEFAULT = 10;
    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes, widened to long when stored in dbMaxSize.
     */
    private static final int DB_MAX_SIZE_DEFAULT = 1024 * 1024 * 10;
    private static final int DISTANCE_DEFAULT = 3;
    private static final int MAX_ACCURACY_DEFAULT = 100;
    private String host;
    private int port;
    private long sendTimeIntervalRunning;
    private long saveTimeIntervalRunning;
    private long sendTimeIntervalStopped;
    private long saveTimeIntervalStopped;
    private int minBearingDif;
    private long dbMaxSize;
    private File dbPath;
    private long glonassId;
    private boolean logging;
    private Set<Provider> providers;
    private int minDistance;
    private int maxAccuracy;

    /**
     * A null context is rejected at once, because the default database path and the log line below
     * both read its cache directory.
     */
    public ConfigBuilder(Context context) {
        if (context == null) {
            throw new NullPointerException("ConfigBuilder: Context can't be null");
        }

        minBearingDif = MIN_BEARING_DIF_DEFAULT;
        port = PORT_DEFAULT;
        dbMaxSize = DB_MAX_SIZE_DEFAULT;
        // Fills all four time intervals from one preset, so only later setters can change single
        // intervals.
        setPeriod(Period.NORMAL);
        dbPath = new File(context.getCacheDir(), "lvldb-locations");
        minDistance = DISTANCE_DEFAULT;
        maxAccuracy = MAX_ACCURACY_DEFAULT;
        // A LinkedHashSet keeps providers in the order they were added and ignores duplicates.
        providers = new LinkedHashSet<Provider>();
        providers.add(Provider.GPS); //default provider list
        Log.i("ConfigBuilder", "dir = " + context.getCacheDir());
    }


    public ConfigBuilder setLogging(boolean logging) {
        this.logging = logging;
        return this;
    }

    /**
     * Rejects null or a path that is an existing regular file, by throwing MalformedURLException.
     * A path that does not exist yet is accepted, because isFile() is false for it.
     */
    public ConfigBuilder setDbPath(File dirPath) throws MalformedURLException {
        if (dirPath == null || dirPath.isFile()) {
            throw new MalformedURLException("Database path is not correct");
        }
        this.dbPath = dirPath;
        return this;
    }

    public ConfigBuilder setUrl(URL url) throws MalformedURLException {
        if (url == null) {
            throw new NullPointerException("Url can't be null");
        }

        if (url.getProtocol() == null || !url.getProtocol().equals("automap") || url.getHost() == null || url.getHost().isEmpty()) {
            throw new MalformedURLException("Invalid url: " + url.toString());
        }

        host = url.getHost();
        port = url.getPort() > 0 ? url.getPort() : PORT_DEFAULT;

        return this;
    }

    /**
     * Overwrites all four intervals. Calling it after the single interval setters discards their
     * values, so call it first.
     */
    public ConfigBuilder setPeriod(Period period){
        sendTimeIntervalRunning = period.getSendTime();
        saveTimeIntervalRunning = period.getSaveTime();
        sendTimeIntervalStopped = period.getSendTimeStopped();
        saveTimeIntervalStopped = period.getSaveTimeStopped();
        return this;
    }

    public ConfigBuilder setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * No range check is made here, and setUrl later replaces this value.
     */
    public ConfigBuilder setPort(int port) {
        this.port = port;
        return this;
    }

    public ConfigBuilder setSendTimeIntervalRunning(long sendTimeIntervalRunning) {
        this.sendTimeIntervalRunning = sendTimeIntervalRunning;
        return this;
    }

    public ConfigBuilder setSaveTimeIntervalRunning(long saveTimeIntervalRunning) {
        this.saveTimeIntervalRunning = saveTimeIntervalRunning;
        return this;
    }

    public ConfigBuilder setSendTimeIntervalStopped(long sendTimeIntervalStopped) {
        this.sendTimeIntervalStopped = sendTimeIntervalStopped;
        return this;
    }

    public ConfigBuilder setSaveTimeIntervalStopped(long saveTimeIntervalStopped) {
        this.saveTimeIntervalStopped = saveTimeIntervalStopped;
        return this;
    }

    public ConfigBuilder setMinBearingDif(int minBearingDif) {
        this.minBearingDif = minBearingDif;
        return this;
    }

    public ConfigBuilder setDbMaxSize(long dbMaxSize) {
        this.dbMaxSize = dbMaxSize;
        return this;
    }

    public ConfigBuilder setGlonassId(long id) {
        this.glonassId = id;
        return this;
    }

    public ConfigBuilder setMinDistance(int minDistance) {
        this.minDistance = minDistance;
        return this;
    }

    public ConfigBuilder setMaxAccuracy(int maxAccuracy) {
        this.maxAccuracy = maxAccuracy;
        return this;
    }

    /**
     * Adding a provider that is already present leaves the set unchanged.
     */
    public ConfigBuilder addProvider(Provider type) {
        providers.add(type);
        return this;
    }

    /**
     * Takes a provider alias, such as "gps"; an unknown alias removes nothing.
     */
    public ConfigBuilder removeProvider(String type) {
        providers.remove(Provider.fromAlias(type));
        return this;
    }

    public static int getPortDefault() {
        return PORT_DEFAULT;
    }

    public static int getMinBearingDifDefault() {
        return MIN_BEARING_DIF_DEFAULT;
    }

    public static int getDbMaxSizeDefault() {
        return DB_MAX_SIZE_DEFAULT;
    }

    public boolean isLogging() {
        return logging;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public long getGlonassId() {
        return glonassId;
    }

    public long getSendTimeIntervalRunning() {
        return sendTimeIntervalRunning;
    }

    public long getSaveTimeIntervalRunning() {
        return saveTimeIntervalRunning;
    }

    public long getSendTimeIntervalStopped() {
        return sendTimeIntervalStopped;
    }

    public long getSaveTimeIntervalStopped() {
        return saveTimeIntervalStopped;
    }

    public int getMinBearingDif() {
        return minBearingDif;
    }

    public int getMinDistance() {
        return minDistance;
    }

    public int getMaxAccuracy() {
        return maxAccuracy;
    }

    public long getDbMaxSize() {
        return dbMaxSize;
    }

    public File getDbPath() {
        return dbPath;
    }

    public Set<Provider> getProviders() {
        return providers;
    }

    /**
     * An empty host fails the same way as a null one, with NullPointerException. Every other field
     * already holds a default or a set value.
     */
    public Config build() {
        if (host == null || host.isEmpty()) {
            throw new NullPointerException("ConfigBuilder: host can't be null");
        }
        return new Config(this);
    }
}
