/*
 * A plain holder for one server's address, port, country code and display name, with a getter and
 * setter for each and no checks. Strings stay null and the port stays 0 until set.
 */
package com.proxy.shadowsocks.bean;

/**
 * One server of the list: its address, port, country code and display name.
 */
public class ServerBean {
    private String serverIp;
    /**
     * Stored as given; nothing here keeps it within 0 to 65535.
     */
    private int port;
    private String countryCode;
    private String displayName;

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
