/*
 * Parses one proxy record: credentials, address, country code, city, and HTTP and SOCKS5 ports
 * read from a nested "ports" object. parseJson fills this instance and returns it, or returns null
 * when the text is not a JSON object. Missing strings read as empty and missing ports as 0. The
 * class does not override toJsonObject, so toString gives Object's default form.
 */
package com.mellevex.tibeiv.model;

import org.json.JSONObject;

public class ProxyInfo extends JsonModel<ProxyInfo>{
    String username;
    String password;
    String proxyAddress;
    String countryCode;
    String city;
    int httpPort;
    int socks5Port;
    /**
     * parseJson never reads or sets this flag; only setActive changes it.
     */
    boolean active;

    @Override
    public ProxyInfo parseJson(String str) {
        try {
            JSONObject jsonObject = new JSONObject(str);
            setUsername(jsonObject.optString("username"));
            setPassword(jsonObject.optString("password"));
            setProxyAddress(jsonObject.optString("proxy_address"));
            // When "ports" is absent, httpPort and socks5Port keep their earlier values, which is
            // 0 on a new instance.
            JSONObject portsObject = jsonObject.optJSONObject("ports");
            if(portsObject != null) {
                setHttpPort(portsObject.optInt("http"));
                setSocks5Port(portsObject.optInt("socks5"));
            }
            setCountryCode(jsonObject.optString("country_code"));
            setCity(jsonObject.optString("city"));
            // Returns this same instance, so parsing into an existing ProxyInfo overwrites every
            // field except the ports when "ports" is missing.
            return this;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getSocks5Port() {
        return socks5Port;
    }

    public void setSocks5Port(int socks5Port) {
        this.socks5Port = socks5Port;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
