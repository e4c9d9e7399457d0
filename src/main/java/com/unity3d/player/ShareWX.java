/*
 * Sends text, image and web page shares and login requests to WeChat through its OpenSDK, and
 * reports failures to the Unity object AndroidOverlayMonitor as JSON. Every public call first goes
 * through ensureApi, which saves the app id, creates and registers the API and checks that WeChat
 * is installed. Each share then builds a request with a timestamped transaction and a normalized
 * scene and hands it to sendReq. Share errors go to OnWeChatShareResult with errCode, errStr and
 * action; login errors go to OnWeChatLoginResult with an empty code. Nothing in this class sends a
 * success message to Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

/**
 * WeChat SDK bridge for Unity.
 */
public class ShareWX {
    private static final String TAG = "ShareWX";
    /**
     * Shared preferences file and key where ensureApi stores the last app id.
     */
    private static final String PREFS_NAME = "wxpay";
    private static final String PREF_APP_ID = "appId";
    private static final String UNITY_GAME_OBJECT = "AndroidOverlayMonitor";
    private static final String UNITY_CALLBACK_METHOD = "OnWeChatShareResult";
    private static final String UNITY_LOGIN_CALLBACK_METHOD = "OnWeChatLoginResult";

    /**
     * Thumbnails are scaled to 150×150 pixels and compressed toward at most 32768 bytes.
     */
    private static final int THUMB_SIZE = 150;
    private static final int MAX_THUMB_BYTES = 32768;

    /**
     * Static helpers only; no instances are made.
     */
    private ShareWX() {
    }


    /**
     * Returns whether WeChat is usable for this app id; on failure Unity gets an errCode -1
     * message, preceded by a -2 message when WeChat is not installed.
     */
    public static boolean initWX(Activity activity, String appId) {
        IWXAPI api = ensureApi(activity, appId);
        boolean ok = api != null;
        if (!ok) {
            notifyShareResult(-1, "wx init failed", "init");
        }
        return ok;
    }

    /**
     * Empty text is rejected before the SDK is touched; the text is also used as the message
     * description.
     */
    public static boolean shareText(Activity activity, String appId, String text, int scene) {
        if (TextUtils.isEmpty(text)) {
            notifyShareResult(-1, "share text is empty", "text");
            return false;
        }

        IWXAPI api = ensureApi(activity, appId);
        if (api == null) {
            notifyShareResult(-1, "wx api unavailable", "text");
            return false;
        }

        WXTextObject textObject = new WXTextObject();
        textObject.text = text;

        WXMediaMessage message = new WXMediaMessage();
        message.mediaObject = textObject;
        message.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = message;
        req.scene = normalizeScene(scene);
        return sendReq(api, req, "text");
    }

    /**
     * The file must exist and decode to a bitmap, which becomes the image, with a scaled JPEG of
     * it as the thumbnail. The bitmap is recycled after sendReq returns, whatever the outcome.
     */
    public static boolean shareImagePath(Activity activity, String appId, String imagePath, int scene) {
        if (TextUtils.isEmpty(imagePath)) {
            notifyShareResult(-1, "share imagePath is empty", "image");
            return false;
        }

        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            notifyShareResult(-1, "share image file missing", "image");
            return false;
        }

        IWXAPI api = ensureApi(activity, appId);
        if (api == null) {
            notifyShareResult(-1, "wx api unavailable", "image");
            return false;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            notifyShareResult(-1, "decode share image failed", "image");
            return false;
        }

        try {
            WXImageObject imageObject = new WXImageObject(bitmap);
            WXMediaMessage message = new WXMediaMessage();
            message.mediaObject = imageObject;
            message.thumbData = buildThumbData(bitmap);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("image");
            req.message = message;
            req.scene = normalizeScene(scene);
            return sendReq(api, req, "image");
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Only the URL is required. Empty title and description become empty strings, and a missing or
     * undecodable thumbnail leaves thumbData null.
     */
    public static boolean shareWebPage(Activity activity, String appId, String webpageUrl, String title, String description, String thumbImagePath, int scene) {
        if (TextUtils.isEmpty(webpageUrl)) {
            notifyShareResult(-1, "share url is empty", "webpage");
            return false;
        }

        IWXAPI api = ensureApi(activity, appId);
        if (api == null) {
            notifyShareResult(-1, "wx api unavailable", "webpage");
            return false;
        }

        WXWebpageObject webObject = new WXWebpageObject();
        webObject.webpageUrl = webpageUrl;

        WXMediaMessage message = new WXMediaMessage(webObject);
        message.title = TextUtils.isEmpty(title) ? "" : title;
        message.description = TextUtils.isEmpty(description) ? "" : description;
        message.thumbData = buildThumbData(thumbImagePath);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = message;
        req.scene = normalizeScene(scene);
        return sendReq(api, req, "webpage");
    }

    /**
     * Uses snsapi_userinfo as the scope and wechat_sdk as the state when those are empty. True
     * only means WeChat accepted the request; no auth code is reported here. Failures send -1 (no
     * API), -3 (rejected) or -4 (exception message).
     */
    public static boolean login(Activity activity, String appId, String scope, String state) {
        IWXAPI api = ensureApi(activity, appId);
        if (api == null) {
            notifyLoginResult("", -1, "wx api unavailable");
            return false;
        }

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = TextUtils.isEmpty(scope) ? "snsapi_userinfo" : scope;
        req.state = TextUtils.isEmpty(state) ? "wechat_sdk" : state;

        try {
            boolean ok = api.sendReq(req);
            Log.d(TAG, "login sendReq ok=" + ok + ", scope=" + req.scope + ", state=" + req.state);
            if (!ok) {
                notifyLoginResult("", -3, "wechat auth sendReq failed");
            }
            return ok;
        } catch (Throwable t) {
            Log.e(TAG, "login sendReq failed", t);
            notifyLoginResult("", -4, t.getMessage());
            return false;
        }
    }

    /**
     * Returns null on a null activity, an empty app id, missing WeChat or any exception. Only the
     * not-installed case sends a message of its own (-2), so callers may report a second error
     * after it.
     */
    private static IWXAPI ensureApi(Activity activity, String appId) {
        if (activity == null) {
            Log.w(TAG, "ensureApi: activity is null");
            return null;
        }
        if (TextUtils.isEmpty(appId)) {
            Log.w(TAG, "ensureApi: appId is empty");
            return null;
        }

        try {
            saveAppId(activity, appId);
            IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId);
            // Registration runs on every call, before the install check.
            api.registerApp(appId);
            if (!api.isWXAppInstalled()) {
                Log.w(TAG, "ensureApi: WeChat not installed");
                notifyShareResult(-2, "wechat not installed", "prepare");
                return null;
            }
            return api;
        } catch (Throwable t) {
            Log.e(TAG, "ensureApi failed", t);
            return null;
        }
    }

    /**
     * Writes asynchronously with apply; a failure is only logged and does not stop ensureApi.
     */
    private static void saveAppId(Context context, String appId) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_APP_ID, appId)
                    .apply();
        } catch (Throwable t) {
            Log.w(TAG, "saveAppId failed", t);
        }
    }

    /**
     * Error codes: -3 when sendReq returns false, -4 with the exception message when it throws.
     */
    private static boolean sendReq(IWXAPI api, SendMessageToWX.Req req, String action) {
        try {
            boolean ok = api.sendReq(req);
            Log.d(TAG, "sendReq action=" + action + ", ok=" + ok + ", scene=" + req.scene);
            if (!ok) {
                notifyShareResult(-3, "wechat sendReq failed", action);
            }
            return ok;
        } catch (Throwable t) {
            Log.e(TAG, "sendReq failed, action=" + action, t);
            notifyShareResult(-4, t.getMessage(), action);
            return false;
        }
    }

    /**
     * The type followed by the current epoch milliseconds, so two requests of the same type in the
     * same millisecond share an id.
     */
    private static String buildTransaction(String type) {
        return type + System.currentTimeMillis();
    }

    /**
     * Decodes the file, passes the bitmap to the overload below and recycles it afterwards; an
     * empty path or a failed decode yields null.
     */
    private static byte[] buildThumbData(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            return null;
        }

        try {
            return buildThumbData(bitmap);
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Scales to 150×150 regardless of aspect ratio, then encodes JPEG starting at quality 100 and
     * dropping in steps of 10. Example: 50 KB at 100, 35 KB at 90 and 28 KB at 80 returns the
     * quality-80 bytes. The loop stops at quality 20 even if the data is still over the limit.
     */
    private static byte[] buildThumbData(Bitmap source) {
        if (source == null) {
            return null;
        }

        Bitmap thumbBitmap = Bitmap.createScaledBitmap(source, THUMB_SIZE, THUMB_SIZE, true);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int quality = 100;
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            // lower JPEG quality until the thumbnail fits the size limit
            while (output.size() > MAX_THUMB_BYTES && quality > 20) {
                output.reset();
                quality -= 10;
                thumbBitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
            }
            return output.toByteArray();
        } finally {
            // createScaledBitmap may return the source itself, which belongs to the caller and is
            // not recycled here.
            if (thumbBitmap != source) {
                thumbBitmap.recycle();
            }
        }
    }

    /**
     * Builds {errCode, errStr, action}, with null strings sent as ""; a JSON or Unity failure is
     * only logged.
     */
    private static void notifyShareResult(int errCode, String errStr, String action) {
        try {
            JSONObject result = new JSONObject();
            result.put("errCode", errCode);
            result.put("errStr", errStr == null ? "" : errStr);
            result.put("action", action == null ? "" : action);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_CALLBACK_METHOD, result.toString());
        } catch (Throwable t) {
            Log.w(TAG, "notifyShareResult failed", t);
        }
    }

    /**
     * Same pattern for login, with a code field; it is public, unlike the share notifier.
     */
    public static void notifyLoginResult(String code, int errCode, String errStr) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", code == null ? "" : code);
            result.put("errCode", errCode);
            result.put("errStr", errStr == null ? "" : errStr);
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_LOGIN_CALLBACK_METHOD, result.toString());
        } catch (Throwable t) {
            Log.w(TAG, "notifyLoginResult failed", t);
        }
    }

    /**
     * Keeps timeline and favorite; any other value, such as an unknown number, becomes a
     * chat-session share.
     */
    private static int normalizeScene(int scene) {
        if (scene == SendMessageToWX.Req.WXSceneTimeline || scene == SendMessageToWX.Req.WXSceneFavorite) {
            return scene;
        }
        return SendMessageToWX.Req.WXSceneSession;
    }


}
