package com.vivo.mobilead.manager;

import android.app.Application;

import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.unified.base.VivoAdError;

/** Stand-in for the vivo ads SDK's manager (not served by any registry): init fails without a media id. */
public class VivoAdManager {
    private static final VivoAdManager INSTANCE = new VivoAdManager();

    public static VivoAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application, VAdConfig config, VInitCallback callback) {
        if (application == null || config.mediaId.isEmpty()) {
            callback.failed(new VivoAdError(VivoAdError.INVALID_PARAMS, "media id is empty"));
            return;
        }
        callback.suceess();
    }
}
