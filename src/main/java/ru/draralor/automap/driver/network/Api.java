/*
 * Holds one lazily built Retrofit AutomapService that the whole app shares. The adapter is wired
 * with an OkHttp client that has a 15-second connect timeout and CustomInterceptor, a User-Agent
 * header on each request, basic logging, and AutomapErrorHandler to turn failures into app
 * exceptions.
 */
package ru.draralor.automap.driver.network;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;

import ru.draralor.automap.driver.preferences.Prefs;
import ru.draralor.automap.driver.utils.NetworkUtil;

public class Api {

    private static AutomapService sAutomapService;

    public static AutomapService getService() {
        // Uses the server saved in Prefs, which LoginTask stores after a successful login.
        return getService(Prefs.getServer());
    }

    public static AutomapService getService(String endpoint) {
        // A cached instance is returned as is, so a different endpoint passed here has no effect
        // until deleteService clears the cache. LoginTask.login clears it before logging in to a
        // chosen server.
        if (sAutomapService == null) {
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // Runs as each request is built, so NetworkUtil is asked for the value on
                    // every call.
                    request.addHeader("User-Agent", NetworkUtil.getUserAgent());
                }
            };
            final OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(15, TimeUnit.SECONDS);
            okHttpClient.interceptors().add(new CustomInterceptor());

            final RestAdapter restAdapter = new RestAdapter.Builder()
                    .setClient(new OkClient(okHttpClient))
                    .setLogLevel(RestAdapter.LogLevel.BASIC)
                    .setEndpoint(endpoint)
                    .setRequestInterceptor(requestInterceptor)
                    .setErrorHandler(new AutomapErrorHandler())
                    .build();
            sAutomapService = restAdapter.create(AutomapService.class);
        }
        return sAutomapService;
    }

    public static void deleteService() {
        sAutomapService = null;
    }

}
