package com.bytedance.ads.convert;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ads.convert.config.BDConvertConfig;

/**
 * Stand-in for the conversion (attribution) SDK's entry point, an ad service that no registry
 * serves. init keeps the config and the application context, so that reported events are logged
 * and answered through its lifecycle callback, and answers onInitSuccess.
 */
public enum BDConvert {
    INSTANCE;

    private volatile BDConvertConfig config;
    private volatile Context context;

    public void init(Context context, BDConvertConfig config, Activity activity) {
        if (context == null || config == null) {
            throw new IllegalArgumentException("context and config are required");
        }
        this.config = config;
        this.context = context.getApplicationContext();
        if (config.getLifecycleCallback() != null) {
            config.getLifecycleCallback().onInitSuccess();
        }
    }

    public BDConvertConfig getConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }
}
