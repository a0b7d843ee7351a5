/*
 * Base for serializable models. It stores the id, which Gson maps to the JSON key "id", and lets
 * callers set any property by name. setFieldValue finds a public one-argument setter whose name
 * matches the field name ignoring case and caches it per class in a shared static map. It then
 * converts boxed numbers between Double and Long, Integer or Float before invoking the setter.
 */
package ru.draralor.automap.driver.models;

import android.util.Pair;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class Model implements Serializable {

    @SerializedName("id")
    private Long _id;

    // Setter lookups cached per class and field name
    private static final Map<Pair<Class, String>, Method> fieldSetters = new HashMap<>();

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        this._id = id;
    }

    public void setFieldValue(String fieldName, Object value) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method fieldSetter = getFieldSetter(fieldName);
        fieldSetter.invoke(this, castValue(fieldSetter, value));
    }

    public Method getFieldSetter(String fieldName) throws NoSuchMethodException {
        return getFieldSetter(fieldName, getClass());
    }

    /**
     * Synchronized because the cache is a plain HashMap shared by every subclass and thread. Only
     * setters that are found get cached, so a missing name rescans getMethods on every call before
     * throwing NoSuchMethodException.
     */
    private static synchronized Method getFieldSetter(String fieldName, Class clazz) throws NoSuchMethodException {

        Pair<Class, String> key = Pair.create(clazz, fieldName);
        Method fieldSetter = fieldSetters.get(key);

        if (fieldSetter == null) {

            Method[] methods = clazz.getMethods();
            for (Method method : methods) {
                Class[] paramTypes = method.getParameterTypes();
                // The match ignores case, so field "zoneid" or "ZoneId" both select setZoneId. If
                // several one-argument methods match, the first in getMethods order is taken, and
                // that order is not specified.
                if (paramTypes.length == 1 && method.getName().toLowerCase().equals("set" + fieldName.toLowerCase())) {
                    fieldSetter = method;
                    fieldSetters.put(key, fieldSetter);
                    break;
                }
            }

            if (fieldSetter == null) {
                throw new NoSuchMethodException(String.format("field %s has no setter", fieldName));
            }
        }

        return fieldSetter;
    }

    /**
     * Example: a Double 3.9 passed to a Long setter becomes 3L, truncated like a cast. Conversion
     * covers only the boxed pairs listed; any other mismatch, including a primitive parameter
     * type, reaches Method.invoke unchanged.
     */
    private static Object castValue(Method fieldSetter, Object value) {

        if (value == null || fieldSetter == null)
            return value;

        Object ret = value;
        Class fieldType = fieldSetter.getParameterTypes()[0];

        Class valueType = value.getClass();

        if (fieldType != null) {

            if (!value.getClass().equals(fieldType) && !fieldType.isAssignableFrom(valueType)) {
                if (fieldType.equals(Long.class) && valueType.equals(Double.class)) {
                    Double d = (Double) value;
                    ret = d.longValue();
                } else if (fieldType.equals(Integer.class) && valueType.equals(Double.class)) {
                    Double d = (Double) value;
                    ret = d.intValue();
                } else if (fieldType.equals(Float.class) && valueType.equals(Double.class)) {
                    Double d = (Double) value;
                    ret = d.floatValue();
                } else if (fieldType.equals(Double.class) && valueType.equals(Long.class)) {
                    Long d = (Long) value;
                    ret = d.doubleValue();
                } else if (fieldType.equals(Double.class) && valueType.equals(Integer.class)) {
                    Integer d = (Integer) value;
                    ret = d.doubleValue();
                }
            }
        }

        return ret;
    }
}
