/*
 * Receives WeChat SDK callbacks, turns pay and login responses into JSON strings for the Unity
 * object AndroidOverlayMonitor, then closes the activity. Both onCreate and onNewIntent first
 * build the api lazily through ensureApi and then hand it the incoming intent, with this activity
 * passed as the event handler. ensureApi uses the app id last stored in the "wxpay" preferences.
 * Errors during SDK setup, intent handling or Unity messaging are logged and not rethrown.
 */
package com.ralteto.yzx.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.ShareWX;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * 微信支付结果回调入口
 *
 * 支付完成后微信会回调到这里：
 * - onResp(BaseResp resp)
 *
 * 回调结果通过 UnityPlayer.UnitySendMessage 发给 Unity：
 * - GameObject: AndroidOverlayMonitor
 * - Method: OnWeChatPayResult
 *
 * 参数是 JSON 字符串（注意：UnitySendMessage 不支持同时传多个参数）：
 * {"errCode":0,"errStr":"","transaction":"..."}
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";
    private static final String PREFS_NAME = "wxpay";
    private static final String PREF_APP_ID = "appId";

    /**
     * Built at most once per activity instance by ensureApi. It stays null if creation threw, so
     * every use checks it first.
     */
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ensureApi();

        // onCreate 时处理 intent，避免微信回调丢失
        try {
            if (api != null) {
                api.handleIntent(getIntent(), this);
            }
        } catch (Throwable t) {
            Log.w(TAG, "handleIntent onCreate failed", t);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newest callback intent instead of
        // the one that first launched the activity.
        setIntent(intent);

        ensureApi();

        try {
            if (api != null) {
                api.handleIntent(intent, this);
            }
        } catch (Throwable t) {
            Log.w(TAG, "handleIntent onNewIntent failed", t);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 仅记录日志
        Log.d(TAG, "onReq: " + (req == null ? "null" : req.getType()));
    }

    @Override
    public void onResp(BaseResp resp) {
        // A null response still finishes the activity, so it never stays open with nothing to
        // handle.
        if (resp == null) {
            finish();
            return;
        }

        Log.d(TAG, "onResp type=" + resp.getType() + ", errCode=" + resp.errCode + ", errStr=" + resp.errStr);

        // 1) 微信支付回调
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            int errCode = resp.errCode;
            String errStr = resp.errStr;

            try {
                JSONObject json = new JSONObject();
                json.put("errCode", errCode);
                json.put("errStr", errStr == null ? "" : errStr);
                json.put("transaction", resp.transaction == null ? "" : resp.transaction);

                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnWeChatPayResult", json.toString());
            } catch (Throwable ex) {
                Log.w(TAG, "WeChatPay UnitySendMessage failed", ex);
            }
        }

        // 2) 微信登录回调
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            int errCode = resp.errCode;
            String errStr = resp.errStr;
            // Stays empty unless the response is a SendAuth.Resp with a non-null code, so Unity
            // always gets a string in the code field.
            String code = "";

            if (resp instanceof SendAuth.Resp) {
                SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
                code = sendAuthResp.code != null ? sendAuthResp.code : "";
            }

            try {
                JSONObject json = new JSONObject();
                json.put("errCode", errCode);
                json.put("errStr", errStr == null ? "" : errStr);
                json.put("code", code);
                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnWeChatLoginResult", json.toString());
            } catch (Throwable ex) {
                Log.w(TAG, "WeChatLogin UnitySendMessage failed", ex);
                // Only runs when building or sending the Unity message throws. The result then
                // goes to ShareWX with the raw errStr, which may be null here.
                ShareWX.notifyLoginResult(code, errCode, errStr);
            }
        }

        // Reached for every non-null response, including types that match neither branch above.
        finish();
    }

    private void ensureApi() {
        if (api != null) {
            return;
        }

        // This can be null when no appId has been saved. The api is still created in that case,
        // but registerApp is skipped for a null or blank id.
        String appId = readLastAppId();
        try {
            api = WXAPIFactory.createWXAPI(getApplicationContext(), appId);
            if (appId != null && !appId.trim().isEmpty()) {
                api.registerApp(appId);
            }
        } catch (Throwable t) {
            Log.w(TAG, "createWXAPI failed, appId=" + appId, t);
            api = null;
        }
    }

    private String readLastAppId() {
        try {
            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // Gives null when the key is absent; any exception while reading also yields null.
            return sp.getString(PREF_APP_ID, null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
