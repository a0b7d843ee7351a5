/*
 * Groups a registration id string, an fqn string and a car id into one value object; the
 * constructor sets all three at once and each can later be replaced through its setter.
 */
package ru.draralor.automap.driver.models;

public class PushData {

    private String regId;
    private String fqn;
    private Long carId;

    public PushData(String regId, String fqn, Long carId) {
        this.regId = regId;
        this.fqn = fqn;
        this.carId = carId;
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public String getFqn() {
        return fqn;
    }

    public void setFqn(String fqn) {
        this.fqn = fqn;
    }

    public Long getCarId() {
        return carId;
    }

    public void setCarId(Long carId) {
        this.carId = carId;
    }
}
