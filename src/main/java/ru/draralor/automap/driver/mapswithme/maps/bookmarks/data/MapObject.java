/*
 * Holds ApiPoint, a named point with an id, a style and a latitude and longitude, all fixed at
 * construction.
 */
package ru.draralor.automap.driver.mapswithme.maps.bookmarks.data;

public class MapObject {

    /**
     * A named point on the map.
     */
    public static class ApiPoint {
        private final String name;
        private final String id;
        private final String style;
        /**
         * Coordinates are stored exactly as given; no range check is made.
         */
        private final double lat;
        private final double lon;

        public ApiPoint(String name, String id, String style, double lat, double lon) {
            this.name = name;
            this.id = id;
            this.style = style;
            this.lat = lat;
            this.lon = lon;
        }
    }
}
