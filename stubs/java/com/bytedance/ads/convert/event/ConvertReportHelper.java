package com.bytedance.ads.convert.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the conversion SDK's event reporting. Each event is written to the log under the
 * tag "BDConvert" with its parameters and answered through the lifecycle callback: success with a
 * request id, or failure for an event without a name or with no network. Before init, events are
 * logged as dropped.
 */
public class ConvertReportHelper {
    private static final String TAG = "BDConvert";
    private static final AtomicLong REQUEST_IDS = new AtomicLong();

    public static void onEventV3(String eventName, JSONObject params) {
        report(eventName, params == null ? new JSONObject() : params);
    }

    public static void onEventRegister(String type, boolean success) {
        JSONObject params = new JSONObject();
        try {
            params.put("type", type);
            params.put("is_success", success);
        } catch (JSONException ignored) {
        }
        report("register", params);
    }

    public static void onEventPurchase(String orderId, String productName, String productId, int price,
            String currency, String channel, boolean success, int errorCode) {
        JSONObject params = new JSONObject();
        try {
            params.put("order_id", orderId);
            params.put("product_name", productName);
            params.put("product_id", productId);
            params.put("price", price);
            params.put("currency", currency);
            params.put("channel", channel);
            params.put("is_success", success);
            params.put("error_code", errorCode);
        } catch (JSONException ignored) {
        }
        report("purchase", params);
    }

    private static boolean online() {
        ConnectivityManager connectivity = (ConnectivityManager) BDConvert.INSTANCE.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static void report(String eventName, JSONObject params) {
        BDConvertConfig config = BDConvert.INSTANCE.getConfig();
        if (config == null) {
            Log.w(TAG, "dropped before init: " + eventName + " " + params);
            return;
        }
        Log.i(TAG, eventName + " " + params);
        BDConvertLifecycleCallback callback = config.getLifecycleCallback();
        if (callback == null) {
            return;
        }
        if (eventName == null || eventName.isEmpty()) {
            callback.onEventSendFailure(eventName, 1, "event name is empty", null);
        } else if (!online()) {
            callback.onEventSendFailure(eventName, 2, "network unavailable", null);
        } else {
            // Success comes at once with an id counted in this process (req-1, req-2, ...) and
            // nothing leaves the device, unlike the conversion SDK, which reports events over the
            // network.
            callback.onEventSendSuccess(eventName, "req-" + REQUEST_IDS.incrementAndGet());
        }
    }
}
