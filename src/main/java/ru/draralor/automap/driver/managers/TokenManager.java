/*
 * Keeps one access token for the whole app, caching it in memory and in Prefs as JSON, and renews
 * it against the server when needed. getToken loads the cached token from Prefs if none is in
 * memory, then calls refreshToken so that an expired token is renewed before it is returned.
 * refreshToken either sends the refresh value or, when there is no token, logs in again with the
 * stored login and password. Every network call runs on a separate thread while the caller blocks
 * for the Response. The Response body is then parsed into a Token and saved through setToken.
 */
package ru.draralor.automap.driver.managers;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

import retrofit.client.Response;

import ru.draralor.automap.driver.exceptions.ConnectionException;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.ResourcesNotFoundedException;
import ru.draralor.automap.driver.exceptions.UnauthorizedException;
import ru.draralor.automap.driver.exceptions.UnknownServerException;
import ru.draralor.automap.driver.models.LoginData;
import ru.draralor.automap.driver.models.Token;
import ru.draralor.automap.driver.network.Api;
import ru.draralor.automap.driver.preferences.Prefs;
import ru.draralor.automap.driver.utils.date.DateTypeAdapter;
import ru.draralor.automap.driver.utils.io.IOUtil;

public class TokenManager {
    private static final String LOG_TAG = TokenManager.class.getSimpleName();

    /**
     * In-memory copy of the token; null until it is loaded from Prefs or set, and again after
     * clearToken. Reads of it go through readLock and writes through writeLock.
     */
    private static Token token = null;

    private static final ReentrantReadWriteLock tokenLock = new ReentrantReadWriteLock();
    private static final Lock readLock = tokenLock.readLock();
    private static final Lock writeLock = tokenLock.writeLock();

    /**
     * Returns null if the token can neither be loaded nor obtained, because each exception here is
     * printed and swallowed.
     */
    public static Token getToken() {
        Token result = null;
        readLock.lock();
        try {
            if (token == null) {
                // A ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so the read
                // lock is released before the write lock is taken; waiting for the write lock
                // while still holding the read lock would block forever.
                readLock.unlock();
                writeLock.lock();
                try {
                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
                    token = gson.fromJson(Prefs.getToken(), Token.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    writeLock.unlock();
                    readLock.lock();
                    result = token;
                }

            }
            // The read lock must be released before the refresh, since refreshToken may call
            // setToken, which needs the write lock.
            readLock.unlock();

            try {
                // With checkDate true, a network call happens only when the token has expired or
                // is missing. A failed refresh still returns whatever token is currently held.
                refreshToken(true);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                readLock.lock();
                result = token;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            readLock.unlock();
        }

        return result;
    }

    public static void setToken(Token newToken) {
        writeLock.lock();
        try {
            token = newToken;
            Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
            Prefs.setToken(gson.toJson(token));
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * refresh token (if checkDate is set, only when its time is ended); log in again when there is no token
     */
    public static synchronized void refreshToken(boolean checkDate) throws Exception {
        final Response response;
        if (token != null) {
            if (!checkDate || isTokenTimeEnded(token)) {
                String refreshToken = token.getRefreshValue();
                response = getNewToken(refreshToken);
                setToken(responseToToken(response));
            }
        } else {
            response = getNewToken(null);
            setToken(responseToToken(response));
        }
    }


    /**
     * True only when the current time is strictly after the token's refresh date. For example, a
     * refresh date of 12:00 checked at 12:00:01 is ended, but checked at 11:59 it is not.
     */
    private static boolean isTokenTimeEnded(Token token) {
        Calendar now = Calendar.getInstance();
        Calendar tokenTimeEnd = Calendar.getInstance();
        tokenTimeEnd.setTime(token.getDateRefresh());
        return now.after(tokenTimeEnd);
    }

    /**
     * A null refreshToken means a full login is done instead of a refresh.
     */
    private static Response getNewToken(@Nullable final String refreshToken) throws ExecutionException, InterruptedException {

        // The request runs on its own single worker thread while this thread waits in get(). Any
        // exception thrown inside call() reaches the caller wrapped in an ExecutionException.
        ExecutorService executor = Executors.newFixedThreadPool(1);

        FutureTask<Response> futureTask = new FutureTask<>(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                Response response;
                if (refreshToken == null) {
                    response = loginPrefsData();
                } else {
                    try {
                        response = Api.getService().refreshToken(refreshToken);
                    } catch (ResourcesNotFoundedException e) {
                        response = loginPrefsData();
                    }
                }
                return response;
            }
        });

        executor.execute(futureTask);
        // shutdown lets the worker thread end once the single task finishes; it does not cancel
        // that task.
        executor.shutdown();

        return futureTask.get();

    }

    private static Response loginPrefsData() throws NoHttpResponseException, ConnectionException, UnauthorizedException, UnknownServerException, ResourcesNotFoundedException, NoConnectionException {
        LoginData loginData = new LoginData(Prefs.getLogin(), Prefs.getPassword());
        return Api.getService().login(loginData, Locale.getDefault().getLanguage());
    }

    /**
     * Reads the JSON body for the keys token, refreshToken and ttl. A missing key makes JSONObject
     * throw, and that error reaches the caller of refreshToken.
     */
    private static Token responseToToken(Response response) throws Exception {
        Token token;

        if (response == null) {
            token = null;
        } else {
            String json = IOUtil.convertStreamToString(response.getBody().in());
            JSONObject jsonToken = new JSONObject(json);
            token = new Token(jsonToken.getString("token"), jsonToken.getString("refreshToken"), jsonToken.getInt("ttl"));
        }
        return token;
    }

    /**
     * Clears the token from both memory and Prefs under the write lock, so the next getToken call
     * finds no token and logs in again.
     */
    public static void clearToken() {
        writeLock.lock();
        try {
            token = null;
            Prefs.removeToken();
        } finally {
            writeLock.unlock();
        }
    }


}
