/*
 * BDConvert.init here calls only onInitSuccess.
 */
package com.bytedance.ads.convert.callback;

/** Stand-in for the conversion SDK's lifecycle callback. */
public interface BDConvertLifecycleCallback {
    void onInitSuccess();

    void onInitFailure(int reason, Throwable throwable);

    void onEventSendSuccess(String eventName, String requestId);

    void onEventSendFailure(String eventName, int reason, String msg, Throwable throwable);

    void onOtherError(int type, Throwable throwable);
}
