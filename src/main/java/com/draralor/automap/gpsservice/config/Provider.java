/*
 * Maps the app's three location sources to Android provider names and to numeric indexes used
 * elsewhere: wifi 1, cell 2, gps 3. Wifi and cell both use the network provider, so they are told
 * apart by filters on the "networkLocationType" entry in a Location's extras. valid() checks those
 * filters, and getTypeIndex classifies a Location into an index or -1.
 */
package com.draralor.automap.gpsservice.config;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public enum Provider {
    /**
     * The filter maps are built with the map helper below from key/value pairs; GPS has no
     * filters.
     */
    WIFI(1, "wifi", LocationManager.NETWORK_PROVIDER, map("networkLocationType", "wifi")),
    CELL(2, "cell", LocationManager.NETWORK_PROVIDER, map("networkLocationType", "cell")),
    GPS(3, "gps", LocationManager.GPS_PROVIDER);


    private static final String LOG_TAG = Provider.class.getSimpleName();
    private static String locationTypeKey = "networkLocationType";
    private final int index;
    private final String alias;
    private final String providerName;
    private final Map<String, String> filters;


    Provider(int index, String alias, String providerName) {
        this.index = index;
        this.alias = alias;
        this.providerName = providerName;
        this.filters = null;
    }

    Provider(int index, String name, String providerName, Map<String, String> filters) {
        this.index = index;
        this.alias = name;
        this.providerName = providerName;
        this.filters = filters;
    }

    public String getAlias() {
        return alias;
    }

    public String getProviderName() {
        return providerName;
    }

    public int getIndex() {
        return index;
    }

    public Map<String, String> getFilters() {
        return filters;
    }

    /**
     * Returns true when the bundle is null or the provider has no filters. Otherwise every filter
     * key must map to an equal string. For example, CELL.valid(bundle with
     * networkLocationType=wifi) is false, while GPS.valid of any bundle is true.
     */
    public boolean valid(Bundle bundle) {
        if (bundle != null && filters != null) {
            for (Map.Entry<String, String> entry : filters.entrySet()) {
                String value = bundle.getString(entry.getKey());
                if (value == null || !value.equals(entry.getValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the raw extras value, such as "wifi", or null when there are no extras or the key is
     * absent.
     */
    public static String getType(Location location) {
        Bundle bundle = location.getExtras();
        return bundle != null && bundle.containsKey(locationTypeKey) ? bundle.getString(locationTypeKey) : null;
    }

    public static String getNameByIndex(int index) {
        for (Provider prov : Provider.values()) {
            if (prov.index == index) {
                return prov.alias;
            }
        }
        return null;
    }

    /**
     * The extras key takes priority: "gps" gives 3, "wifi" gives 1, "cell" gives 2, and any other
     * value, including null, gives -1. Only when the key is absent does a provider name equal to
     * the GPS provider give 3; any other provider gives -1.
     */
    public static int getTypeIndex(Location location) {
        Bundle bundle = location.getExtras();
        if (bundle != null && bundle.containsKey(locationTypeKey)) {
            String type = bundle.getString(locationTypeKey);
            if (type != null) {
                if (type.equals(GPS.alias)) {
                    return GPS.index;
                } else if (type.equals(WIFI.alias)) {
                    return WIFI.index;
                } else if (type.equals(CELL.alias)) {
                    return CELL.index;
                } else {
                    return -1;
                }
            }
        } else if (location.getProvider().equals(GPS.providerName)) {
            return GPS.index;
        }
        return -1;
    }

    /**
     * Reads its arguments as key, value, key, value. An odd count makes args[i + 1] run past the
     * end of the array.
     */
    private static Map<String, String> map(String... args) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < args.length; i += 2) {
            map.put(args[i], args[i + 1]);
        }
        return map;
    }

    /**
     * Returns null for an unknown or null alias. ConfigBuilder.removeProvider relies on this,
     * since removing null from the set removes nothing.
     */
    public static Provider fromAlias(String arg) {
        for (Provider provider : Provider.values()) {
            if (provider.getAlias().equals(arg)) {
                return provider;
            }
        }
        return null;
    }
}
