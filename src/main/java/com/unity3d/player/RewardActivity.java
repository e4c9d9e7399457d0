/*
 * Bridges Unity calls to the WeChat and Alipay payment SDKs. startWeChatPay saves the app id in
 * the wxpay preferences, registers it with an IWXAPI, and sends a PayReq built from its arguments,
 * only logging the outcome. initAlipayApi registers the Alipay app id. startAlipayPaySync stores
 * the order id in the static mCurrentTradeNo, runs PayTask.payV2 on a new thread and posts the
 * result map to mHandler on the main looper. The handler wraps it as {trade_no, result} JSON,
 * sends it to AndroidOverlayMonitor.OnAlipayResult and then clears mCurrentTradeNo.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.AlipayApi;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

/**
 * 微信支付与支付宝支付桥接层。
 *
 * 说明：
 * - startWeChatPay：组装 PayReq 并调用 IWXAPI.sendReq。
 * - initAlipayApi / startAlipayPaySync：注册支付宝 SDK 并在后台线程发起支付，
 *   结果通过 UnitySendMessage 回传 AndroidOverlayMonitor.OnAlipayResult。
 */
public class RewardActivity extends Activity {
 private static Activity unityPlayerActivity;
 private static String TAG = "RewardActivity";

 @Override
 protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
 }

 /**
  * 微信支付入口（packageValue 默认为 "Sign=WXPay"）。
  */
 public void startWeChatPay(android.app.Activity activity,
                            String appid,
                            String partnerId,
                            String prepayId,
                            String nonceStr,
                            String timeStamp,
                            String sign) {
     startWeChatPay(activity, appid, partnerId, prepayId, nonceStr, timeStamp, sign, "Sign=WXPay");
 }

 public void startWeChatPay(android.app.Activity activity,
                            String appid,
                            String partnerId,
                            String prepayId,
                            String nonceStr,
                            String timeStamp,
                            String sign,
                            String packageValue) {
     // A null argument falls back to this instance, which then supplies the preferences and the
     // application context.
     android.app.Activity act = (activity != null) ? activity : this;
     if (act == null) {
         Log.w(TAG, "startWeChatPay: activity is null");
         return;
     }
     if (appid == null || appid.trim().isEmpty()) {
         Log.w(TAG, "startWeChatPay: empty appId");
         return;
     }

     // 记住当前使用的微信AppId
     try {
         // Saved to the private preferences file wxpay under key appId before the request is
         // built, so the id is kept even when a later step fails; apply writes asynchronously.
         act.getSharedPreferences("wxpay", android.content.Context.MODE_PRIVATE)
                 .edit()
                 .putString("appId", appid)
                 .apply();
     } catch (Throwable t) {
         Log.w(TAG, "startWeChatPay: save appId failed", t);
     }

     try {
         android.content.Context appCtx = act.getApplicationContext();
         // The api is created and registered on every call; when the app is not installed the
         // method only logs and returns, and the caller is told nothing.
         IWXAPI api = WXAPIFactory.createWXAPI(appCtx, appid);
         api.registerApp(appid);

         if (!api.isWXAppInstalled()) {
             Log.w(TAG, "startWeChatPay: WeChat not installed");
             return;
         }

         PayReq req = new PayReq();
         req.appId = appid;
         req.partnerId = partnerId;
         req.prepayId = prepayId;
         // A null or blank packageValue gets the same default that the short overload passes.
         req.packageValue = (packageValue != null && !packageValue.trim().isEmpty()) ? packageValue : "Sign=WXPay";
         req.nonceStr = nonceStr;
         req.timeStamp = timeStamp;
         req.sign = sign;

         // The boolean only says whether the request was handed off; it is logged, not returned,
         // and the payment result is not handled here.
         boolean ok = api.sendReq(req);
         Log.d(TAG, "startWeChatPay sendReq=" + ok + ", prepayId=" + prepayId);
     } catch (Throwable t) {
         Log.e(TAG, "startWeChatPay failed", t);
     }
 }

    /**
     * 初始化支付宝支付API
     * @param activity 上下文Activity
     */
    public void initAlipayApi(Activity activity, String app_id) {
        // 默认 APPID
        String appId = "YOUR_ALIPAY_APP_ID";

        // A null or blank app_id keeps the built-in default string.
        if (app_id != null && !app_id.trim().isEmpty()) {
            appId = app_id;
        }

        if (activity == null) {
            activity = this;
        }
        unityPlayerActivity = activity;    
        // Registers with the given activity, or with this instance when none was given.
        AlipayApi.registerApp(activity, appId);
        Log.d(TAG, "Alipay SDK registered with appId=" + appId);
    }

    // 用于记录当前支付对应的 tradeNo，由 handler 回传给 Unity
    private static volatile String mCurrentTradeNo = null;

    /**
     * 启动支付宝支付
     * @param orderInfo 支付宝订单信息
     */
    public void startAlipayPaySync(Activity activity, String order_id, String orderInfo) {
        // Returns without posting anything, so Unity gets no OnAlipayResult for this call.
        if (orderInfo == null || orderInfo.trim().isEmpty()) {
            Log.w(TAG, "startAlipayPaySync: empty orderInfo");
            return;
        }
        if (activity == null) {
            activity = this;
        }    
        // Copied to a final local so the Runnable can capture it; the parameter itself is
        // reassigned above and so cannot be captured.
        final Activity ctx = activity;
        // 记录 tradeNo 到静态变量，供 handler 读取
        mCurrentTradeNo = order_id;
        // 异步执行支付，避免阻塞主线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Starting Alipay pay for tradeNo=" + order_id);
                    PayTask alipay = new PayTask(ctx);
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Message msg = Message.obtain();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                } catch (Throwable t) {
                    Log.e(TAG, "Alipay pay exception", t);
                    // On any exception a message with null obj is still posted, so Unity still
                    // gets one OnAlipayResult, with result {}.
                    Message msg = Message.obtain();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = null;
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    private static final int SDK_PAY_FLAG = 1;
    /**
     * Bound to the main looper, so handleMessage and the clearing of mCurrentTradeNo run on the UI
     * thread whichever worker posted; each instance has its own handler, while mCurrentTradeNo is
     * static.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != SDK_PAY_FLAG) {
                super.handleMessage(msg);
                return;
            }

            String finalTradeNo = mCurrentTradeNo;
            String payResultJson = "{}";
            try {
                @SuppressWarnings("unchecked")
                Map<String, String> result = (Map<String, String>) msg.obj;
                // Every value becomes a JSON string, for example a map {a=1} becomes {"a":"1"}; a
                // null map gives {}.
                payResultJson = mapToJson(result);
                String resultStatus = result != null ? result.get("resultStatus") : null;
                Log.d(TAG, "Alipay resultStatus=" + resultStatus + ", tradeNo=" + finalTradeNo);
            } catch (Throwable t) {
                Log.e(TAG, "handleMessage parse error", t);
            }

            // Built by hand: trade_no is escaped by safeJson, with null sent as an empty string,
            // while result is inserted as raw JSON, for example {"trade_no":"T1","result":{}}.
            String payload = "{\"trade_no\":\"" + safeJson(finalTradeNo) + "\",\"result\":" + payResultJson + "}";
            // 输出要传给 Unity 的 payload 以便调试
            Log.d(TAG, "Alipay payload -> Unity: " + payload);

            try {
                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnAlipayResult", payload);
            } catch (Throwable t) {
                Log.e(TAG, "UnitySendMessage failed", t);
            } finally {
                // 清理 tradeNo（支持下一次支付）
                mCurrentTradeNo = null;
            }
        }
    };

    /**
     * Escapes backslash before double quote so the added escape characters are not doubled again;
     * for example a"b becomes a\"b.
     */
    private static String safeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Writes entries in the map's iteration order as quoted string pairs, with a null key or value
     * written as an empty string through safeJson.
     */
    private static String mapToJson(Map<String, String> map) {
        if (map == null || map.isEmpty()) return "{}";
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        boolean first = true;
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (!first) sb.append(",");
            first = false;
            String k = e.getKey();
            String v = e.getValue();
            sb.append("\"").append(safeJson(k)).append("\":\"").append(safeJson(v)).append("\"");
        }
        sb.append("}");
        return sb.toString();
    }

}
