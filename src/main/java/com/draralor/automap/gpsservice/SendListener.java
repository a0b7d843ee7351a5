package com.draralor.automap.gpsservice;

public interface SendListener {
    void onSend();
}
