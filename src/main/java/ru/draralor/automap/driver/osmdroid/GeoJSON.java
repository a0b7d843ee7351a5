/*
 * Reads GeoJSON geometry objects parsed with Gson and turns them into map points or flat
 * coordinate arrays. getTaskPoint picks one point per geometry: a Point's own position, a
 * LineString's first vertex, or the vertex average of a Polygon's outer ring via
 * getCenterOfGeozone. Other types give null. geometryToArray flattens a LineString or a Polygon's
 * outer ring into latitude/longitude pairs and throws for any other type. GeoJSON positions are
 * longitude first, so every reader swaps them to latitude first.
 */
package ru.draralor.automap.driver.osmdroid;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class GeoJSON {

    // Типы координат
    public static final String TYPE_POINT = "Point";
    public static final String TYPE_MULTI_POINT = "MultiPoint";
    public static final String TYPE_LINE_STRING = "LineString";
    public static final String TYPE_MULTI_LINE_STRING = "MultiLineString";
    public static final String TYPE_POLYGON = "Polygon";
    public static final String TYPE_MULTI_POLYGON = "MultiPolygon";

    /**
     * Only indices 0 and 1 are read, so any altitude is ignored; for example [37.6, 55.7] becomes
     * a point at latitude 55.7, longitude 37.6.
     */
    public GeoPoint arrayToPoint(JsonArray coordinates){
        double lon = coordinates.get(0).getAsDouble();
        double lat = coordinates.get(1).getAsDouble();

        return new GeoPoint(lat, lon);
    }

    /**
     * Returns null for MultiPoint, MultiLineString, MultiPolygon and any type string not listed.
     */
    public GeoPoint getTaskPoint(JsonObject geometry) {
        String type = geometry.get("type").getAsString();

        GeoPoint geoPoint = null;
        JsonArray points;

        if(type.equals(TYPE_POINT)){
            JsonArray coordinates = geometry.get("coordinates").getAsJsonArray();
            geoPoint = arrayToPoint(coordinates);

        } else if(type.equals(TYPE_MULTI_POINT)){
            // не поддерживается
        } else if(type.equals(TYPE_LINE_STRING)){
            points = geometry.get("coordinates").getAsJsonArray();

            // The first position of the line stands for the whole line.
            JsonArray coordinates = points.get(0).getAsJsonArray();
            geoPoint = arrayToPoint(coordinates);

        } else if(type.equals(TYPE_MULTI_LINE_STRING)){
            // не поддерживается
        } else if(type.equals(TYPE_POLYGON)){
            points = geometry.get("coordinates").getAsJsonArray();
            // Only ring 0, the outer boundary, is used; holes are ignored.
            JsonArray outerRing = points.get(0).getAsJsonArray();

            List<GeoPoint> listGeoPoints = new ArrayList<>();

            // A GeoJSON ring ends with a copy of its first position, so that vertex enters the
            // average twice.
            for (int j = 0; j < outerRing.size(); j++) {
                JsonArray coordinates = outerRing.get(j).getAsJsonArray();
                GeoPoint point = arrayToPoint(coordinates);

                listGeoPoints.add(point);
            }

            geoPoint = getCenterOfGeozone(listGeoPoints);

        } else if(type.equals(TYPE_MULTI_POLYGON)){
            // не поддерживается
        }

        return geoPoint;
    }

    /**
     * "coordinates" is read before the type is checked, so both keys must be present even for a
     * type that is then rejected.
     */
    public double[] geometryToArray(JsonObject geometry) throws IllegalStateException {
        String type = geometry.get("type").getAsString();
        JsonArray points = geometry.get("coordinates").getAsJsonArray();

        double[] result;

        if(type.equals(TYPE_LINE_STRING)){
            result = jsonArrayToDoubleArray(points);
        } else if(type.equals(TYPE_POLYGON)){
            JsonArray outerRing = points.get(0).getAsJsonArray();
            result = jsonArrayToDoubleArray(outerRing);
        } else {
            throw new IllegalStateException(String.format("Тип %s не поддерживается", type));
        }

        return result;
    }

    /**
     * n positions give 2n doubles laid out latitude first: [[37.6,55.7],[37.7,55.8]] becomes
     * {55.7, 37.6, 55.8, 37.7}.
     */
    private double[] jsonArrayToDoubleArray(JsonArray points) {
        int size = points.size();
        double[] result = new double[size * 2];


        for (int j = 0; j < size; j++) {
            JsonArray coordinates = points.get(j).getAsJsonArray();

            double lon = coordinates.get(0).getAsDouble();
            double lat = coordinates.get(1).getAsDouble();

            result[2*j] = lat;
            result[2*j+1] = lon;
        }

        return result;
    }

    /**
     * Averages latitudes and longitudes separately. For an empty list 0.0/0 is NaN, and the int
     * cast in GeoPoint turns NaN into 0, giving a point at 0,0.
     */
    public GeoPoint getCenterOfGeozone(List<GeoPoint> points){
        Integer count = points.size();
        Double sumLat = 0D;
        Double sumLng = 0D;

        for(GeoPoint point : points){
            sumLat += point.getLatitude();
            sumLng += point.getLongitude();
        }

        return new GeoPoint(sumLat/count, sumLng/count);
    }

    // Точка с координатами в формате E6
    public static class GeoPoint{
        /**
         * Degrees times one million, truncated toward zero by the int cast, so 55.7512349 is kept
         * as 55751234 and anything finer than a millionth of a degree is lost.
         */
        private int mLatitudeE6, mLongitudeE6;

        public GeoPoint(double aLatitude, double aLongitude) {
            mLatitudeE6 = (int) (aLatitude * 1E6);
            mLongitudeE6 = (int) (aLongitude * 1E6);
        }

        public double getLongitude() {
            // Converts back by multiplying by 1e-6, so a value read out can differ from the one
            // passed in by up to a millionth of a degree.
            return mLongitudeE6 * 1E-6;
        }

        public double getLatitude() {
            return mLatitudeE6 * 1E-6;
        }
    }
}
