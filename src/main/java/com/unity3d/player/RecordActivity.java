/*
 * Initialises the BDConvert SDK once per process and forwards custom, register and purchase events
 * to ConvertReportHelper, all through static methods. Each public entry point returns early on a
 * null activity and, while the shared sInited flag is still false, calls initRecord with logging
 * off, so events may be sent before any explicit init. Custom event names and params go through
 * sanitizeEventName and sanitizeParams, which reduce names to lower-case [a-z0-9_] and flatten
 * values into strings, numbers and 0/1 flags. SDK lifecycle callbacks become JSON messages for the
 * Unity object AndroidOverlayMonitor. The public methods catch Throwable, so none of them throws
 * to its caller.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 巨量引擎（Convert SDK）打点上报能力。
 *
 * <p>该类提供两个能力：
 * <ul>
 *   <li>initRecord：初始化 BDConvert</li>
 *   <li>sendRecordEvent：统一的自定义事件上报</li>
 * </ul>
 */
public class RecordActivity extends AppCompatActivity {
    private static final String TAG = "RecordActivity";

    /**
     * Process-wide guard shared by every entry point; once true, initRecord returns at once and
     * the lazy init in the send methods is skipped.
     */
    private static final AtomicBoolean sInited = new AtomicBoolean(false);

    /**
     * Returns silently on a null activity or after a successful init, so enableLog only takes
     * effect on the first call that gets as far as building a config.
     */
    public static void initRecord(Activity activity, boolean enableLog) {
        if (activity == null) {
            return;
        }
        if (sInited.get()) {
            return;
        }
        try {
            Context context = activity.getApplicationContext();

            BDConvertConfig config = new BDConvertConfig();
            // 调试日志：上线前应关闭
            config.setEnableLog(enableLog);

            // 生命周期回调：主要用于排错/需求上报
            config.setLifecycleCallback(new BDConvertLifecycleCallback() {
                @Override
                public void onInitSuccess() {
                    // Success goes only to Unity; the null params become an empty object in
                    // sendUnityHostLog.
                    sendUnityHostLog("bd_convert_init_success", null);
                }

                @Override
                public void onInitFailure(int reason, Throwable throwable) {
                    // A null throwable gives an empty error_msg instead of a missing key.
                    Log.e(TAG, "onInitFailure: " + reason, throwable);
                    JSONObject p = new JSONObject();
                    try {
                        p.put("reason", reason);
                        p.put("error_msg", throwable != null ? throwable.getMessage() : "");
                    } catch (JSONException ignored) {
                    }
                    // Unlike the send callbacks, init failure goes through sendHostLog, so it is
                    // reported to the SDK as event bd_convert_init_failure and also sent to Unity.
                    sendHostLog("bd_convert_init_failure", p);
                }

                @Override
                public void onEventSendSuccess(String eventName, String requestId) {
                    JSONObject p = new JSONObject();
                    try {
                        p.put("event_name", eventName);
                        p.put("request_id", requestId);
                    } catch (JSONException ignored) {
                    }
                    sendUnityHostLog("bd_convert_event_send_success", p);
                }

                // Unity only as well: a send that keeps failing, e.g. offline, would otherwise
                // report a new SDK event that fails again, without end.
                @Override
                public void onEventSendFailure(String eventName, int reason, String msg, Throwable throwable) {
                    Log.e(TAG, "onEventSendFailure: " + eventName + "-" + reason + " " + msg, throwable);
                    JSONObject p = new JSONObject();
                    try {
                        p.put("event_name", eventName);
                        p.put("reason", reason);
                        p.put("msg", msg);
                        p.put("error_msg", throwable != null ? throwable.getMessage() : "");
                    } catch (JSONException ignored) {
                    }
                    sendUnityHostLog("bd_convert_event_send_failure", p);
                }

                @Override
                public void onOtherError(int type, Throwable throwable) {
                    Log.e(TAG, "onOtherError: " + type, throwable);
                    JSONObject p = new JSONObject();
                    try {
                        p.put("reason", type);
                        p.put("error_msg", throwable != null ? throwable.getMessage() : "");
                    } catch (JSONException ignored) {
                    }
                    // Reported the same way as an init failure, with the error type stored under
                    // the key reason.
                    sendHostLog("bd_convert_other_error", p);
                }
            });

            // The SDK gets the application context and the activity itself; if init throws, the
            // Throwable is printed below and sInited stays false, so the next event call retries
            // the init.
            BDConvert.INSTANCE.init(context, config, activity);
            sInited.set(true);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 将 BDConvertLifecycleCallback/宿主平台状态日志上报给巨量 SDK 与 Unity 侧。
     *
     * 约束：
     * - Unity 侧 GameObject 名固定为 AndroidOverlayMonitor
     * - 方法名为 OnBDConvertLifecycleCallback
     *
     * Unity 侧回调签名：
     * - public void OnBDConvertLifecycleCallback(string message)
     *
     * message 格式（JSON）：
     * {"event_name":"bd_convert_init_success","params":{...}}
     */
    private static void sendHostLog(String eventName, JSONObject params) {
        // 先走巨量 SDK 自身的事件上报
        try {
            // The SDK receives the sanitized name and params, while Unity below receives the raw
            // name and params; if the name sanitizes to null, only Unity is told.
            String en = sanitizeEventName(eventName);
            if (en != null) {
                ConvertReportHelper.onEventV3(en, sanitizeParams(params));
            }
        } catch (Throwable ignored) {
        }

        // 同时发给 Unity
        sendUnityHostLog(eventName, params);
    }

    /**
     * Posts {"event_name":...,"params":{...}} to
     * AndroidOverlayMonitor.OnBDConvertLifecycleCallback, with a null name sent as be_null and
     * null params as an empty object; any failure is swallowed.
     */
    private static void sendUnityHostLog(String eventName, JSONObject params) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("event_name", eventName != null ? eventName : "be_null");
            // params is embedded as a nested JSON object, not as a string.
            msg.put("params", params != null ? params : new JSONObject());
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnBDConvertLifecycleCallback", msg.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * 自定义事件上报。
     *
     * @param eventName 事件名
     * @param paramsJson 事件参数 JSON（建议为 JSON Object 字符串）
     */
    public static void sendRecordEvent(Activity activity, String eventName, String paramsJson) {
        if (activity == null) {
            return;
        }
        // Blank names are dropped before any init is attempted.
        if (eventName == null || eventName.trim().isEmpty()) {
            return;
        }
        try {
            // Lazy init with logging off; an earlier explicit initRecord keeps its own log
            // setting.
            if (!sInited.get()) {
                initRecord(activity, false);
            }
            // For example "Level Up!" becomes level_up. launch, terminate, and names with nothing
            // left after filtering, such as "!!!" or text made only of non-ASCII letters, are
            // dropped without any report.
            String en = sanitizeEventName(eventName);
            if (en == null) {
                return;
            }
            JSONObject p;
            // Text that is not a JSON object, such as "abc" or "[1,2]", is kept whole under the
            // key raw rather than lost.
            if (paramsJson == null || paramsJson.trim().isEmpty()) {
                p = new JSONObject();
            } else {
                try {
                    p = new JSONObject(paramsJson);
                } catch (JSONException e) {
                    p = new JSONObject();
                    p.put("raw", paramsJson);
                }
            }
            ConvertReportHelper.onEventV3(en, sanitizeParams(p));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Same flow as the String overload but for an already parsed object; sanitizeParams only reads
     * it and writes a new object, so the caller's params are left unchanged.
     */
    public static void sendRecordEvent(Activity activity, String eventName, JSONObject params) {
        if (activity == null) {
            return;
        }
        if (eventName == null || eventName.trim().isEmpty()) {
            return;
        }
        try {
            if (!sInited.get()) {
                initRecord(activity, false);
            }
            String en = sanitizeEventName(eventName);
            if (en == null) {
                return;
            }
            if (params == null) {
                params = new JSONObject();
            }
            ConvertReportHelper.onEventV3(en, sanitizeParams(params));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The cast picks the String overload, because a bare null would match both the String and the
     * JSONObject version.
     */
    public static void sendRecordEvent(Activity activity, String eventName) {
        sendRecordEvent(activity, eventName, (String) null);
    }

    /**
     * 事件名过滤规则（用于上报入口）：
     * 1) 去首尾空白并转小写
     * 2) 非 [a-z0-9_] 的字符统一替换为下划线 _
     * 3) 连续下划线折叠为一个
     * 4) 去掉首尾下划线
     * 5) 若为空则返回 null（调用方会丢弃该事件）
     * 6) launch / terminate 返回 null
     */
    private static String sanitizeEventName(String name) {
        // The reserved names are compared after sanitizing, so " Launch " or "TERMINATE" is
        // dropped as well.
        String s = sanitizeIdentifier(name);
        if (s == null) {
            return null;
        }
        // 过滤保留事件名
        if ("launch".equals(s) || "terminate".equals(s)) {
            return null;
        }
        return s;
    }

    /** 属性名过滤规则（用于 params 的 key）。 */
    private static String sanitizeParamName(String name) {
        return sanitizeIdentifier(name);
    }

    private static String sanitizeIdentifier(String name) {
        if (name == null) {
            return null;
        }
        String s = name.trim();
        if (s.isEmpty()) {
            return null;
        }
        // Lower-casing comes before the character filter, so upper-case ASCII letters are kept as
        // lower-case instead of becoming underscores.
        s = s.toLowerCase();
        s = s.replaceAll("[^a-z0-9_]", "_");
        s = s.replaceAll("_+", "_");
        // Stripping must follow the collapse; for example "__a--b__" is "_a_b_" after the two
        // steps above and "a_b" here.
        s = s.replaceAll("^_+|_+$", "");
        if (s.isEmpty()) {
            return null;
        }
        return s;
    }

    /**
     * 对上报 params 的统一过滤/规整：
     * - key：按 sanitizeParamName 处理；空 key 会被丢弃
     * - value：String/Number/Boolean 会被规整为可序列化类型；JSONObject/JSONArray 会转成字符串；其他对象转字符串；空值与空白值替换为 be_null
     */
    private static JSONObject sanitizeParams(JSONObject input) {
        // Returns a new object every time; for null input it is empty, and if an exception stops
        // the loop it holds the keys copied so far.
        JSONObject out = new JSONObject();
        if (input == null) {
            return out;
        }
        try {
            Iterator<String> it = input.keys();
            while (it != null && it.hasNext()) {
                String key = it.next();
                String paramName = sanitizeParamName(key);
                // Keys that reduce to nothing are skipped. Two keys that reduce to the same name,
                // such as "User Id" and "user-id", both become user_id, and the one iterated later
                // overwrites the other.
                if (paramName == null) {
                    continue;
                }
                Object v = input.opt(key);
                putNormalized(out, paramName, v);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * Writes one value in the form the SDK receives; a JSONException, for example from put with a
     * NaN or infinite double, ends the loop in sanitizeParams.
     */
    private static void putNormalized(JSONObject out, String key, Object v) throws JSONException {
        if (out == null || key == null) {
            return;
        }
        if (v == null || v == JSONObject.NULL) {
            // 空值统一替换为 be_null
            out.put(key, "be_null");
            return;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            // 同上：空白字符串也视为空值
            out.put(key, s.isEmpty() ? "be_null" : s);
            return;
        }
        if (v instanceof Boolean) {
            // Booleans are sent as numbers, so {"vip":true} becomes {"vip":1}.
            out.put(key, ((Boolean) v) ? 1 : 0);
            return;
        }
        // Integer and Long pass through unchanged; Float, Double and any other Number, such as
        // BigDecimal, are widened to double below.
        if (v instanceof Integer || v instanceof Long) {
            out.put(key, v);
            return;
        }
        if (v instanceof Float || v instanceof Double) {
            out.put(key, ((Number) v).doubleValue());
            return;
        }
        if (v instanceof Number) {
            out.put(key, ((Number) v).doubleValue());
            return;
        }
        // For example a value [1,2] is stored as the string "[1,2]", and an empty object as "{}",
        // which is not blank.
        if (v instanceof JSONObject || v instanceof JSONArray) {
            // 嵌套对象类型统一转成字符串
            String s = v.toString();
            out.put(key, s != null && !s.trim().isEmpty() ? s : "be_null");
            return;
        }
        // Any other type falls back to its toString text.
        String s = String.valueOf(v);
        out.put(key, s != null && !s.trim().isEmpty() ? s : "be_null");
    }

    /**
     * 注册事件上报。
     */
    public static void sendRegisterEvent(Activity activity, String type, boolean success) {
        if (activity == null) return;
        try {
            if (!sInited.get()) {
                initRecord(activity, false);
            }
            // type and success are passed without sanitizing.
            ConvertReportHelper.onEventRegister(type, success);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 购买事件上报（基础版 onEventPurchase）。
     */
    public static void sendPurchaseEvent(Activity activity,
                                         String orderId,
                                         String productName,
                                         String productId,
                                         int price,
                                         String currency,
                                         String channel,
                                         boolean success,
                                         int errorCode) {
        if (activity == null) return;
        try {
            if (!sInited.get()) {
                initRecord(activity, false);
            }

            // All arguments go to the SDK unchanged, with no sanitizing.
            ConvertReportHelper.onEventPurchase(orderId, productName, productId, price, currency, channel, success, errorCode);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * 额外携带 errorMsg 的购买上报。
     *
     * 说明：通过反射调用带 errorMsg 的 onEventPurchase 重载；
     * 若 SDK 未提供该重载或调用失败，则降级到不带 errorMsg 的版本。
     */
    public static void sendPurchaseEvent(Activity activity,
                                         String orderId,
                                         String productName,
                                         String productId,
                                         int price,
                                         String currency,
                                         String channel,
                                         boolean success,
                                         int errorCode,
                                         String errorMsg) {
        if (activity == null) return;
        try {
            if (!sInited.get()) {
                initRecord(activity, false);
            }

            // 先尝试走“包含 errorMsg”的版本（若 SDK 存在该重载）
            // 若 SDK 不存在该重载，则降级到基础版本
            try {
                // Looks up a public onEventPurchase with errorMsg as a ninth String parameter and
                // invokes it with a null receiver, which works only for a static method; price,
                // success and errorCode are autoboxed for invoke.
                ConvertReportHelper.class
                        .getMethod("onEventPurchase",
                                String.class, String.class, String.class, int.class, String.class, String.class,
                                boolean.class, int.class, String.class)
                        .invoke(null, orderId, productName, productId, price, currency, channel, success, errorCode, errorMsg);
            } catch (Throwable ignored) {
                // A missing overload and an exception thrown inside it both lead here; a failure
                // in this call reaches the outer catch and is printed.
                ConvertReportHelper.onEventPurchase(orderId, productName, productId, price, currency, channel, success, errorCode);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
