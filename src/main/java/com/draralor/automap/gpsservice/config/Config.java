/*
 * Holds the tracker's settings as final fields, copied once from a ConfigBuilder. These are the
 * server host and port, the send and save intervals for moving and stopped states, the
 * point-filter thresholds, the database size and location, an id, logging and the location
 * providers. Instances are normally made by chaining setters on the builder returned by newBuilder
 * and then calling build(). The builder's checks run there, before this constructor.
 */
package com.draralor.automap.gpsservice.config;

import android.content.Context;

import java.io.File;
import java.util.Set;

public class Config {
    private final String host;
    private final int port;
    /**
     * Running and stopped intervals start out from the Period the builder applies, NORMAL unless
     * setPeriod is called.
     */
    private final long sendTimeIntervalRunning;
    private final long saveTimeIntervalRunning;
    private final long sendTimeIntervalStopped;
    private final long saveTimeIntervalStopped;
    private final int minBearingDif;
    private final long dbMaxSize;
    private final File dbPath;
    private final long glonassId;
    private final boolean logging;
    private final Set<Provider> providers;
    private final int minDistance;
    private final int maxAccuracy;

    /**
     * Copies without checking anything, so calling this directly skips the host check that
     * ConfigBuilder.build() makes.
     */
    public Config(ConfigBuilder configBuilder) {
        host = configBuilder.getHost();
        port = configBuilder.getPort();

        sendTimeIntervalRunning = configBuilder.getSendTimeIntervalRunning();
        saveTimeIntervalRunning = configBuilder.getSaveTimeIntervalRunning();

        sendTimeIntervalStopped = configBuilder.getSendTimeIntervalStopped();
        saveTimeIntervalStopped = configBuilder.getSaveTimeIntervalStopped();

        minBearingDif = configBuilder.getMinBearingDif();
        dbMaxSize = configBuilder.getDbMaxSize();
        dbPath = configBuilder.getDbPath();
        glonassId = configBuilder.getGlonassId();
        logging = configBuilder.isLogging();

        // The builder's own set instance is kept here, not a copy, so later addProvider or
        // removeProvider calls on that builder also change this set.
        providers = configBuilder.getProviders();
        minDistance = configBuilder.getMinDistance();
        maxAccuracy = configBuilder.getMaxAccuracy();
    }

    /**
     * The context is needed because the builder's default database path lives under the app cache
     * directory.
     */
    public static ConfigBuilder newBuilder(Context context) {
        return new ConfigBuilder(context);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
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

    public long getDbMaxSize() {
        return dbMaxSize;
    }

    public File getDbPath() {
        return dbPath;
    }

    public long getGlonassId() {
        return glonassId;
    }

    public boolean isLogging() {
        return logging;
    }

    public Set<Provider> getProviders() {
        return providers;
    }

    public int getMinDistance() {
        return minDistance;
    }

    public int getMaxAccuracy() {
        return maxAccuracy;
    }
}
