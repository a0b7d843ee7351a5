/*
 * OkHttp interceptor that retries requests rejected with 403 after asking TokenManager to refresh
 * the access token. The retry is a copy of the original request whose "token" query parameter
 * holds the fresh value. A static per-path counter, shared by all requests and threads, caps the
 * retries, and a 200 on that path clears it. Requests to the login path are never retried.
 */
package ru.draralor.automap.driver.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.draralor.automap.driver.managers.TokenManager;

public class CustomInterceptor implements Interceptor {

    /**
     * The counter starts at 0 and the test is count < 3. So for one path, the first three 403
     * responses (counts 0, 1, 2) are retried, and the fourth (count 3) is returned as is until a
     * 200 resets it.
     */
    private static final int MAX_REQUESTS_COUNT = 3;

    private static final String LOG_TAG = CustomInterceptor.class.getSimpleName();

    /**
     * Also used by AutomapErrorHandler to skip the auth-failed popup for login requests.
     */
    public static final CharSequence LOGIN_URL_PART = "/token/auth";

    /**
     * Keys are URL paths without the query, so /zones/1 and /zones/2 are counted separately.
     */
    private static Map<String, AtomicInteger>  counters = new ConcurrentHashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Response response = chain.proceed(chain.request());
        // On 403 refresh the token and retry the request, a limited number of times per path
        if (response.code() == 403 && !originalRequest.url().getPath().equals(LOGIN_URL_PART)) {
            int count = 0;
            if (!counters.containsKey(originalRequest.url().getPath())) {
                AtomicInteger num = new AtomicInteger();
                num.set(0);
                counters.put(originalRequest.url().getPath(), num);
            } else {
                count = counters.get(originalRequest.url().getPath()).incrementAndGet();
            }
            if (count < MAX_REQUESTS_COUNT) {
                try {
                    // If the refresh or the URL rebuild throws, the catch below keeps the original
                    // 403 response as the result.
                    TokenManager.refreshToken(false);
                    Request newRequest = originalRequest.newBuilder()
                            .url(buildNewUrl(originalRequest.url(), TokenManager.getToken().getValue()))
                            .build();
                    Response forbidden = response;
                    response = chain.proceed(newRequest);
                    // The 403 body is closed only once the retry has produced a replacement
                    // response, because the original is no longer returned.
                    forbidden.body().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (response.code() == 200 && counters.containsKey(originalRequest.url().getPath())) {
            counters.remove(originalRequest.url().getPath());
        }

        return response;
    }

    /**
     * Rebuilds the URL from scheme, host, explicit port (getPort is -1 when none is given), path
     * and query, swapping the value of the "token" parameter. For example, the query
     * carNo=A1&token=old becomes carNo=A1&token=new.
     */
    private URL buildNewUrl(URL originalURl, String newToken) throws MalformedURLException {
        StringBuilder sb = new StringBuilder();
        sb.append(originalURl.getProtocol());
        sb.append("://");
        sb.append(originalURl.getHost());
        if (originalURl.getPort() > -1) {
            sb.append(":");
            sb.append(Integer.toString(originalURl.getPort()));
        }
        sb.append(originalURl.getPath());
        sb.append("?");
        String[] params = originalURl.getQuery().split("&");
        int n = 0;
        for (String param : params) {
            if (n > 0) {
                sb.append("&");
            }
            String[] nameValues = param.split("=");
            // Only the text before the first "=" is compared; every other parameter is copied
            // verbatim, encoding included.
            if (nameValues[0] != null && nameValues[0].equals("token")) {
                sb.append("token=");
                sb.append(newToken);
            } else {
                sb.append(param);
            }
            n++;
        }
        return new URL(sb.toString());
    }
}
