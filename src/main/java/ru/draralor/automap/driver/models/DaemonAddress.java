package ru.draralor.automap.driver.models;

/**
 * Where the GPS daemon takes the packets.
 */
public class DaemonAddress {

    private String host;
    private Integer port;

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }
}
