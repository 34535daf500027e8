// Stand-in for the ring vendor's SDK: a simulated ring for running the app; the real device is not rebuilt.
package com.yucheng.ycbtsdk.response;

import java.util.HashMap;

public interface BleDataResponse {
    void onDataResponse(int code, float ratio, HashMap resultMap);
}
