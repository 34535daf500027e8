// Stand-in for the ring vendor's SDK: a simulated ring for running the app; the real device is not rebuilt.
package com.yucheng.ycbtsdk.gatt;

import android.content.Context;

public class Reconnect {
    private static final Reconnect INSTANCE = new Reconnect();

    public static Reconnect getInstance() { return INSTANCE; }

    /** The simulated ring never drops the link by itself, so there is nothing to reconnect. */
    public void init(Context context, boolean enabled) { }
}
