/*
 * Holds an access token, a refresh token and the time at which to refresh, with JSON names taken
 * from the string constants. The three-argument constructor turns a lifetime in seconds into an
 * absolute refresh Date measured from the current clock.
 */
package ru.draralor.automap.driver.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Token {
    public final static String TOKEN = "token";
    public final static String REFRESH_TOKEN = "refreshToken";
    public final static String TTL = "ttl";
    public final static String DATE_REFRESH = "date_refresh";

    @SerializedName(TOKEN)
    private String mValue;
    @SerializedName(REFRESH_TOKEN)
    private String mRefreshValue;
    @SerializedName(DATE_REFRESH)
    private Date mDateRefresh;

    public Token(){}

    public Token (String tokenValue, String refreshTokenValue, int timeExpires) {
        setValue(tokenValue);
        setRefreshValue(refreshTokenValue);
        setDateRefresh(timeExpires);
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getRefreshValue() {
        return mRefreshValue;
    }

    public void setRefreshValue(String refreshValue) {
        mRefreshValue = refreshValue;
    }

    public Date getDateRefresh() {
        return mDateRefresh;
    }

    public void setDateRefresh(Date dateRefresh) {
        mDateRefresh = dateRefresh;
    }

    /**
     * Example: timeExpires 3600 gives now plus 3,600,000 ms. Multiplying by 1000L keeps the
     * arithmetic in long, so lifetimes beyond about 24.8 days do not overflow int.
     */
    public void setDateRefresh(int timeExpires) {
        Date d = new Date();
        long ms = d.getTime();
        ms += timeExpires * 1000L;
        d = new Date(ms);
        setDateRefresh(d);
    }
}
