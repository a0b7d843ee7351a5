package com.draralor.automap.gpsservice;

/**
 * Save and send interval presets, in milliseconds, for the moving and the stopped car.
 */
public enum Period {
    // save, send (moving); save, send (stopped)
    OFTEN(0, 5000, 30000, 60000, 300000),
    NORMAL(1, 10000, 60000, 120000, 600000),
    RARELY(2, 30000, 300000, 300000, 1800000);

    private final int index;
    private final long saveTime;
    private final long sendTime;
    private final long saveTimeStopped;
    private final long sendTimeStopped;

    Period(int index, long saveTime, long sendTime, long saveTimeStopped, long sendTimeStopped) {
        this.index = index;
        this.saveTime = saveTime;
        this.sendTime = sendTime;
        this.saveTimeStopped = saveTimeStopped;
        this.sendTimeStopped = sendTimeStopped;
    }

    public int getIndex() {
        return index;
    }

    public long getSaveTime() {
        return saveTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public long getSaveTimeStopped() {
        return saveTimeStopped;
    }

    public long getSendTimeStopped() {
        return sendTimeStopped;
    }
}
