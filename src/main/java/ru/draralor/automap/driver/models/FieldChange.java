package ru.draralor.automap.driver.models;

/**
 * The new value of one field in a Change. Numbers parsed by Gson arrive as Double.
 */
public class FieldChange {

    private String fieldName;
    private Object newValue;

    public String getFieldName() {
        return fieldName;
    }

    public Object getNewValue() {
        return newValue;
    }
}
