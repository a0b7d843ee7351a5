package ru.draralor.automap.driver.models;

/**
 * One car's part in a task, with that car's own status. Changes from the server are applied
 * through the setters by field name. It goes into Task's parcel as a Serializable (from Model).
 */
public class CarTask extends ActiveModel {

    private Long taskId;
    private Long carId;
    private Integer status;
    private String statusReason;
    private Boolean deleted = false;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getCarId() {
        return carId;
    }

    public void setCarId(Long carId) {
        this.carId = carId;
    }

    @Override
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}
