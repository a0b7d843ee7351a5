/*
 * Immutable holder for one mobile version number, fixed in the constructor and possibly null.
 */
package ru.draralor.automap.driver.models;

public class Versions {

    private final Integer mobileVersion;

    public Versions(Integer mobileVersion){
        this.mobileVersion = mobileVersion;
    }

    public Integer getMobileVersion() {
        return mobileVersion;
    }
}
