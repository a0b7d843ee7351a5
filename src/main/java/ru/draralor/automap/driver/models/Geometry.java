/*
 * Declares one method that exposes a shape as a Gson JsonObject.
 */
package ru.draralor.automap.driver.models;

import com.google.gson.JsonObject;

public interface Geometry {

    JsonObject getGeom();
}
