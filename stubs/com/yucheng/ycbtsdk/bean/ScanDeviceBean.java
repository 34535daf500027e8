// Stand-in for the ring vendor's SDK: a simulated ring for running the app; the real device is not rebuilt.
package com.yucheng.ycbtsdk.bean;

public class ScanDeviceBean {
    private final String mac;
    private final String name;
    private final int rssi;

    public ScanDeviceBean(String mac, String name, int rssi) {
        this.mac = mac;
        this.name = name;
        this.rssi = rssi;
    }

    public String getDeviceMac() { return mac; }

    public String getDeviceName() { return name; }

    public int getDeviceRssi() { return rssi; }
}
