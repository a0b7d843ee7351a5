package ru.draralor.automap.driver.models;

/**
 * A change that is not a plain field of the entity, such as a new geometry of its zone.
 */
public class ExtraChange {

    private String fieldName;
    private Object value;

    public String getFieldName() {
        return fieldName;
    }

    public Object getValue() {
        return value;
    }
}
