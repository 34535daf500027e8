// Stand-in for the ring vendor's SDK: a simulated ring for running the app; the real device is not rebuilt.
package com.yucheng.ycbtsdk.response;

public interface BleConnectResponse {
    void onConnectResponse(int code);
}
