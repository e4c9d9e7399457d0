package com.heytap.msp.mobad.api;

import android.content.Context;
import android.util.Log;

/** Stand-in for the OPPO ads SDK's manager (not served by any registry): init and exit are logged. */
public class MobAdManager {
    private static final MobAdManager INSTANCE = new MobAdManager();

    public static MobAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitParams params) {
        Log.d("MobAdManager", "init appId=" + appId + ", debug=" + params.debug);
    }

    public void exit(Context context) {
        Log.d("MobAdManager", "exit");
    }
}
