package com.huawei.hms.ads;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Huawei ads SDK's entry point (not served by any registry). */
public class HwAds {
    public static void init(Context context) {
        Log.d("HwAds", "init " + context.getPackageName());
    }
}
