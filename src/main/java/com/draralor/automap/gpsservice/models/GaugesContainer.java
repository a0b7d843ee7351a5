/*
 * Holds one snapshot of device readings: a location provider code, screen brightness, charging
 * state, battery percent, available memory and three accelerometer axes. The constructor sets all
 * eight values together. Afterwards only the first five can be changed in place, because the
 * accelerometer values have getters but no setters.
 */
package com.draralor.automap.gpsservice.models;

public class GaugesContainer {
    /**
     * Kept as a plain int code; this class gives it no meaning or range.
     */
    private int locationTypeProvider;
    private int screenBrightness;
    private boolean isCharging;
    private int batteryPercent;
    /**
     * A long, so values beyond the int range fit; this class fixes no unit.
     */
    private long memoryAvailable;
    /**
     * With no setters, the three axes keep their constructor values for the object's whole life.
     */
    private float accelerometerX;
    private float accelerometerY;
    private float accelerometerZ;

    public GaugesContainer(int locationTypeProvider, int screenBrightness, boolean isCharging,
                           int batteryPercent, long memoryAvailable, float accelerometerX, float accelerometerY, float accelerometerZ) {
        this.locationTypeProvider = locationTypeProvider;
        this.screenBrightness = screenBrightness;
        this.isCharging = isCharging;
        this.batteryPercent = batteryPercent;
        this.memoryAvailable = memoryAvailable;
        this.accelerometerX = accelerometerX;
        this.accelerometerY = accelerometerY;
        this.accelerometerZ = accelerometerZ;
    }

    public int getLocationTypeProvider() {
        return locationTypeProvider;
    }

    public void setLocationTypeProvider(int locationTypeProvider) {
        this.locationTypeProvider = locationTypeProvider;
    }

    public int getScreenBrightness() {
        return screenBrightness;
    }

    public void setScreenBrightness(int screenBrightness) {
        this.screenBrightness = screenBrightness;
    }

    public boolean isCharging() {
        return isCharging;
    }

    /**
     * Unlike the other setters, the name carries the "is" prefix; it stores the argument
     * unchecked.
     */
    public void setIsCharging(boolean charging) {
        isCharging = charging;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    public long getMemoryAvailable() {
        return memoryAvailable;
    }

    public void setMemoryAvailable(long memoryAvailable) {
        this.memoryAvailable = memoryAvailable;
    }

    public float getAccelerometerX() {
        return accelerometerX;
    }

    public float getAccelerometerY() {
        return accelerometerY;
    }

    public float getAccelerometerZ() {
        return accelerometerZ;
    }


}
