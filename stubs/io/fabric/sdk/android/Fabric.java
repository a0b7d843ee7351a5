/*
 * Stand-in for Fabric (crash reports and metrics are not served here): Fabric.with keeps the kits
 * it is given, with the kits they bring, so getKit finds them; nothing leaves the device.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Fabric {

    private static final String TAG = "Fabric";
    private static final Map<Class<?>, Kit> kits = new ConcurrentHashMap<>();
    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... newKits) {
        for (Kit kit : newKits) {
            add(kit);
        }
        if (singleton == null) {
            singleton = new Fabric();
        }
        Log.i(TAG, "with " + kits.keySet());
        return singleton;
    }

    private static void add(Kit kit) {
        kits.put(kit.getClass(), kit);
        for (Kit child : kit.getKits()) {
            add(child);
        }
    }

    public static <T extends Kit> T getKit(Class<T> kitClass) {
        return kitClass.cast(kits.get(kitClass));
    }
}
