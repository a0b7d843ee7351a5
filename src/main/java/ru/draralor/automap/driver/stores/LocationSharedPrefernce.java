/*
 * Keeps locations in a SharedPreferences file under string keys and reads them back as
 * MapObject.ApiPoint with empty name fields. getInstance returns one shared instance, built from
 * the first context passed. The constructor is public too, and every instance opens the same named
 * file.
 */
package ru.draralor.automap.driver.stores;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import ru.draralor.automap.driver.mapswithme.maps.bookmarks.data.MapObject;

public class LocationSharedPrefernce {

    private static LocationSharedPrefernce instance = null;
    private static String NAME_FILE = "otherData1";
    private SharedPreferences settings = null;

    //Save data into the file
    private SharedPreferences.Editor editor = null;
    private Context context = null;

    public static synchronized LocationSharedPrefernce getInstance(Context context){
        if(instance == null){
            instance = new LocationSharedPrefernce(context);
        }
        return instance;
    }

    public LocationSharedPrefernce(Context context){
        this.context = context;
        //If this file has no begun created, the file will be created.
        settings = context.getSharedPreferences(NAME_FILE, Context.MODE_APPEND);
        editor = settings.edit();
    }

    public void save(String key, Location location){
        // Stored as "latitude longitude", e.g. 55.75 and 37.61 become "55.75 37.61"; read splits
        // on that single space.
        String data = location.getLatitude() + " "+ location.getLongitude();
        editor.putString(key, data);
        // apply writes asynchronously; the same editor is reused by every save and remove.
        editor.apply();
    }

    public MapObject.ApiPoint read(String key){
        MapObject.ApiPoint point = null;
        // A key never saved, or removed, yields null instead of a point.
        String locationString = settings.getString(key, null);
        if (locationString != null){
            String[] result = locationString.split(" ");
            double latitude = Double.parseDouble(result[0]);
            double longitude = Double.parseDouble(result[1]);
            point = new MapObject.ApiPoint("", "", "", latitude, longitude);
        }
        return point;
    }

    public void remove(String key){
        editor.remove(key);
        editor.apply();
    }
}
