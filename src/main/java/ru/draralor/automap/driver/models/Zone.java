package ru.draralor.automap.driver.models;

import com.google.gson.JsonObject;

/**
 * A geozone: its name and its outline as a GeoJSON geometry.
 */
public class Zone extends Model implements Cacheable, Geometry {

    private String name;
    private JsonObject geom;

    /**
     * The key DataCached keeps a Zone under, built from its id alone.
     */
    public static String getCacheKey(Long id) {
        return "Zone:" + id;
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

    public void setGeom(JsonObject geom) {
        this.geom = geom;
    }
}
