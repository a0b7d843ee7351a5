/*
 * Translates Retrofit failures into the app's own exception types, so callers can tell
 * connectivity, server and auth problems apart. Network-kind errors carry no HTTP response, so
 * they are classified by the device's online state and by substrings of the error message. Other
 * kinds are classified by the response status code. A 401 on any request other than the login
 * request also opens the auth-failed popup. In the non-network branch, an error that matches
 * nothing is returned as the original RetrofitError.
 */
package ru.draralor.automap.driver.network;

import android.content.Intent;
import android.util.Log;

import java.net.UnknownHostException;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.draralor.automap.driver.exceptions.AccessDeniedException;
import ru.draralor.automap.driver.exceptions.BadRequestException;
import ru.draralor.automap.driver.exceptions.ConnectionException;
import ru.draralor.automap.driver.exceptions.NoConnectionException;
import ru.draralor.automap.driver.exceptions.NoHttpResponseException;
import ru.draralor.automap.driver.exceptions.ResourcesNotFoundedException;
import ru.draralor.automap.driver.exceptions.UnauthorizedException;
import ru.draralor.automap.driver.exceptions.UnknownServerException;
import ru.draralor.automap.driver.mapswithme.maps.MwmApplication;
import ru.draralor.automap.driver.popups.activities.AuthFailedPopup;
import ru.draralor.automap.driver.utils.NetworkUtil;

public class AutomapErrorHandler implements ErrorHandler {

    private static final String LOG_TAG = AutomapErrorHandler.class.getSimpleName();

    @Override
    public Throwable handleError(RetrofitError e) {
        // In the non-network branch, a missing response or a status outside the checked codes
        // leaves this RetrofitError as the throwable Retrofit raises.
        Exception result = e;
        if (e.getKind().equals(RetrofitError.Kind.NETWORK)) {
            // An I/O exception with no message leaves the error's message null; it matches nothing.
            String message = e.getMessage() == null ? "" : e.getMessage();
            // Checked first, so while the device is offline every network error becomes
            // NoConnectionException, whatever its message says.
            if (!NetworkUtil.isOnline()) {
                result = new NoConnectionException(e);
            } else if (message.contains("failed to connect")) {
                result = new ConnectionException(e);
            } else if (message.contains("authentication challenge")) {
                result = new UnauthorizedException(e);
            } else if (e.getCause() instanceof UnknownHostException
                    || message.contains("Illegal")
                    || message.contains("No address associated with hostname")) {
                // This branch covers an unresolvable host or a malformed address. Unlike the other
                // branches, it is created without the RetrofitError as its cause.
                result = new UnknownServerException();
            } else if (message.contains("400")) {
                // Status codes here are plain substring tests on the message, so branch order
                // decides ties: a message containing both "400" and "401" becomes
                // BadRequestException.
                result = new BadRequestException(e);
            } else if (message.contains("401")) {
                Log.e(LOG_TAG, "url:" + e.getUrl());
                // The login request is excluded, so a failed sign-in is reported only through the
                // exception and opens no popup.
                if (!e.getUrl().contains(CustomInterceptor.LOGIN_URL_PART)) {
                    openAuthFailedPopup();
                }
                result = new UnauthorizedException(e);
            } else if (message.contains("403")) {
                result = new AccessDeniedException(e);
            } else if (message.contains("404")) {
                result = new ResourcesNotFoundedException(e);
            } else if (message.contains("500")
                    || message.contains("502")
                    || message.contains("504")) {
                result = new NoHttpResponseException(e);
            } else {
                // Unmatched network errors are wrapped in a plain Exception with the RetrofitError
                // as cause.
                result = new Exception(e);
            }
        } else {
            Response r = e.getResponse();
            // 401 is tested before every other status and uses the same login-URL exclusion as the
            // network branch.
            if (r != null && r.getStatus() == 401) {
                if (!r.getUrl().contains(CustomInterceptor.LOGIN_URL_PART)) {
                    openAuthFailedPopup();
                }
                result = new UnauthorizedException(e);
            } else if (r != null && r.getStatus() == 400) {
                result = new BadRequestException(e);
            } else if (r != null && r.getStatus() / 100 == 5) {
                result = new NoHttpResponseException(e);
            } else if (r != null && r.getStatus() == 404) {
                result = new ResourcesNotFoundedException(e);
            } else if (r != null && r.getStatus() == 403) {
                result = new AccessDeniedException(e);
            } else if (r != null && (r.getStatus() == 500 || r.getStatus() == 502 || r.getStatus() == 504)) {
                result = new NoHttpResponseException(e);
            }
        }
        return result;
    }

    /**
     * Starts AuthFailedPopup from the context returned by MwmApplication.get(). The new-task flag
     * is what Android requires when startActivity is called on a context that is not an Activity.
     */
    private void openAuthFailedPopup() {
        Intent intent = new Intent(MwmApplication.get(), AuthFailedPopup.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MwmApplication.get().startActivity(intent);
    }
}
