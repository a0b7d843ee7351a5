package com.draralor.automap.gpsservice.utils.log;

public class Logger {
    private static final String DEFAULT_TAG = "AutomapGpsService";

    protected final String tag;

    public Logger() {
        this(DEFAULT_TAG);
    }

    public Logger(String tag) {
        this.tag = tag;
    }
}
