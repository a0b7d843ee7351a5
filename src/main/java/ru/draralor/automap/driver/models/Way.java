package ru.draralor.automap.driver.models;

import com.google.gson.JsonObject;

/**
 * A route: its name and its line as a GeoJSON geometry.
 */
public class Way extends Model implements Cacheable, Geometry {

    private String name;
    private JsonObject geom;

    /**
     * The key DataCached keeps a Way under, built from its id alone.
     */
    public static String getCacheKey(Long id) {
        return "Way:" + id;
    }

    @Override
    public String getCacheKey() {
        return getCacheKey(getId());
    }

    public String getName() {
        return name;
    }

    @Override
    public JsonObject getGeom() {
        return geom;
    }
}
