package ru.draralor.automap.driver.models;

/**
 * A car of the fleet: its number and the id its GPS packets are sent under.
 */
public class Car extends Model {

    private String carNo;
    private Long glonassId;

    public String getCarNo() {
        return carNo;
    }

    public Long getGlonassId() {
        return glonassId;
    }
}
