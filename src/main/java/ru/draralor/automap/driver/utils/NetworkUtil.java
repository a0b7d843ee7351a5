package ru.draralor.automap.driver.utils;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import retrofit.client.Header;
import retrofit.client.Response;

import ru.draralor.automap.driver.BuildConfig;
import ru.draralor.automap.driver.R;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.utils.io.IOUtil;

/**
 * Checks of the device's GPS and network state, and helpers for the server address and answers.
 */
public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private static final String HTTP_SCHEME = "http://";

    public static boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) MwmApplication.get().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when some network is switched on (Wi-Fi or mobile data), even if it is not connected
     * yet; isOnline tells whether a connection is up.
     */
    public static boolean isNetWorkEnabled() {
        Context context = MwmApplication.get();
        if (isOnline()) {
            return true;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return mobile != null && mobile.isAvailable();
    }

    public static boolean isOnline() {
        return getConnectivityStatus(MwmApplication.get()) != TYPE_NOT_CONNECTED;
    }

    public static String getUserAgent() {
        return "AutomapDriver/" + BuildConfig.VERSION_NAME
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * The server as the driver typed it, made into a base URL: http:// is added when no scheme is
     * given and trailing slashes are dropped, so "host:8089/" gives "http://host:8089".
     */
    public static String prepareServerUrl(String server) {
        String url = server.trim();
        if (url.isEmpty()) {
            return url;
        }
        if (!url.contains("://")) {
            url = HTTP_SCHEME + url;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * The text of an answer's body, or an empty string when there is no answer or body.
     */
    public static String getBodyFromResponse(Response response) {
        if (response == null || response.getBody() == null) {
            return "";
        }
        try {
            return IOUtil.convertStreamToString(response.getBody().in());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isResponseContainJson(Response response) {
        String contentType = null;
        if (response.getBody() != null) {
            contentType = response.getBody().mimeType();
        }
        if (contentType == null) {
            for (Header header : response.getHeaders()) {
                if ("Content-Type".equalsIgnoreCase(header.getName())) {
                    contentType = header.getValue();
                }
            }
        }
        return contentType != null && contentType.toLowerCase().contains("json");
    }

    /**
     * One of TYPE_WIFI, TYPE_MOBILE or TYPE_NOT_CONNECTED (0).
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return TYPE_WIFI;
            }
            return TYPE_MOBILE;
        }
        return TYPE_NOT_CONNECTED;
    }

    public static String getConnectivityStatusString(Context context) {
        int status = getConnectivityStatus(context);
        if (status == TYPE_WIFI) {
            return context.getString(R.string.network_status_wifi);
        } else if (status == TYPE_MOBILE) {
            return context.getString(R.string.network_status_mobile);
        }
        return context.getString(R.string.no_internet_connection_detected);
    }
}
