/*
 * Models a task with a status, a time window, route and zone ids, car assignments, an assigner and
 * bookkeeping fields such as update time, status reason and a deletion flag. It inherits the id
 * and the active check from its base classes, and getStatus feeds that check. It implements
 * Android Parcelable by hand: writeToParcel emits each field in a fixed order, and the Parcel
 * constructor reads them back in exactly that order, using marker bytes to carry nulls.
 */
package ru.draralor.automap.driver.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Task extends ActiveModel implements Parcelable {

    private Integer status;
    private Long from;
    private Long till;
    private Long routeId;
    private Long zoneId;
    private List<CarTask> carTasks;
    private Assigner assigner;
    private Boolean notifyAssigner;
    private Integer typeId;
    private String typeName;
    private List<Long> carIds;
    private Boolean zoneIn;
    private Long updatedAt;
    private String statusReason;
    private Long canceledBy;
    /**
     * Starts as false for tasks built with the no-argument constructor; only the Parcel path or
     * setDeleted can make it null.
     */
    private Boolean deleted = false;
    private String taskName;
    private String time;
    private String description;

    public Task(){}

    /**
     * Must read fields in the same order and with the same markers that writeToParcel writes; any
     * mismatch shifts every later read onto the wrong bytes.
     */
    public Task(Parcel in) {
        description = in.readString();
        // Each nullable number is preceded by a flag byte: 0 means null and no value follows,
        // otherwise the value comes next. Example: status 2 is written as 1 then int 2, and it
        // reads back as 2.
        status = in.readByte() == 0x00 ? null : in.readInt();
        from = in.readByte() == 0x00 ? null : in.readLong();
        till = in.readByte() == 0x00 ? null : in.readLong();
        routeId = in.readByte() == 0x00 ? null : in.readLong();
        zoneId = in.readByte() == 0x00 ? null : in.readLong();
        // Lists also get a presence byte, so a null list and an empty list stay distinct: null
        // writes 0, and an empty list writes 1 followed by zero elements.
        if (in.readByte() == 0x01) {
            carTasks = new ArrayList<CarTask>();
            in.readList(carTasks, CarTask.class.getClassLoader());
        } else {
            carTasks = null;
        }
        // readValue rebuilds the object from the type tag that writeValue stored, using Assigner's
        // class loader to resolve it; a null assigner round-trips as null.
        assigner = (Assigner) in.readValue(Assigner.class.getClassLoader());
        // Boolean fields use 2 as the marker for null
        byte tmpNotifyAssigner = in.readByte();
        notifyAssigner = tmpNotifyAssigner == 2?
                null : tmpNotifyAssigner != 0x00;
        typeName = in.readString();
        if (in.readByte() == 0x01) {
            carIds = new ArrayList<Long>();
            in.readList(carIds, Long.class.getClassLoader());
        } else {
            carIds = null;
        }
        // typeId is read after carIds here because that is its position in writeToParcel, not its
        // declaration order.
        typeId = in.readByte() == 0x00 ? null : in.readInt();
        // Decoded like notifyAssigner, so any nonzero byte other than 2 reads as true.
        byte zoneInVal = in.readByte();
        zoneIn = zoneInVal == 0x02?
                null : zoneInVal != 0x00;
        updatedAt = in.readByte() == 0x00 ? null : in.readLong();
        statusReason = in.readString();
        canceledBy = in.readByte() == 0x00 ? null : in.readLong();
        taskName = in.readString();
        time = in.readString();
        // Read last because writeToParcel writes it last.
        byte deletedVal = in.readByte();
        deleted = deletedVal == 0x02?
                null : deletedVal != 0x00;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public List<Long> getCarIds() {
        return carIds;
    }

    public void setCarIds(List<Long> carIds) {
        this.carIds = carIds;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public Boolean getNotifyAssigner() {
        return notifyAssigner;
    }

    public void setNotifyAssigner(Boolean notifyAssigner) {
        this.notifyAssigner = notifyAssigner;
    }

    public Assigner getAssigner() {
        return assigner;
    }

    public void setAssigner(Assigner assigner) {
        this.assigner = assigner;
    }

    public List<CarTask> getCarTasks() {
        return carTasks;
    }

    public void setCarTasks(List<CarTask> carTasks) {
        this.carTasks = carTasks;
    }


    public Long getZoneId() {
        return zoneId;
    }

    public void setZoneId(Long zoneId) {
        this.zoneId = zoneId;
    }

    public Long getRouteId() {
        return routeId;
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    public Long getTill() {
        return till;
    }

    public void setTill(Long till) {
        this.till = till;
    }

    public Long getFrom() {
        return from;
    }

    public void setFrom(Long from) {
        this.from = from;
    }

    /**
     * Supplies the status that ActiveModel.getIsActive compares against TaskStatus ordinals.
     */
    @Override
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getZoneIn() {
        return zoneIn;
    }

    public void setZoneIn(Boolean zoneIn) {
        this.zoneIn = zoneIn;
    }

    public Long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getStatusReason() {
        return statusReason;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public Long getCanceledBy() {
        return canceledBy;
    }

    public void setCanceledBy(Long canceledBy) {
        this.canceledBy = canceledBy;
    }

    /**
     * Returning zero declares that no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings are written directly because Parcel.writeString accepts null. Boxed numbers, lists
     * and Booleans get a leading marker byte because their primitive writers cannot take null.
     * Example: zoneIn false writes 0, true writes 1 and null writes 2.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        if (status == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(status);
        }
        if (from == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(from);
        }
        if (till == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(till);
        }
        if (routeId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(routeId);
        }
        if (zoneId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(zoneId);
        }
        if (carTasks == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(carTasks);
        }
        // Written without a marker byte because writeValue records its own type tag, including one
        // for null; the assigner must be a type Parcel can write, such as Parcelable or
        // Serializable.
        dest.writeValue(assigner);
        if (notifyAssigner == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (notifyAssigner ? 0x01 : 0x00));
        }
        dest.writeString(typeName);
        if (carIds == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(carIds);
        }
        if (typeId == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeInt(typeId);
        }
        if (zoneIn == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (zoneIn ? 0x01 : 0x00));
        }
        if (updatedAt == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(updatedAt);
        }
        dest.writeString(statusReason);
        if (canceledBy == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeLong(canceledBy);
        }
        dest.writeString(taskName);
        dest.writeString(time);
        if (deleted == null) {
            dest.writeByte((byte) (2));
        } else {
            dest.writeByte((byte) (deleted ? 0x01 : 0x00));
        }
    }

    /**
     * Lets Android rebuild Task objects and arrays from a Parcel; the field must be named CREATOR
     * for the platform to find it.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
