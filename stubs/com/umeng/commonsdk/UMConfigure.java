/*
 * Stand-in for Umeng's common SDK, which no registry here serves: init only logs.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "init deviceType=" + deviceType);
    }
}
