/*
 * Tests how payment, login and share calls from Unity reach WeChat and Alipay, and how their
 * results return to Unity as JSON messages. WeChatApp.install makes WeChat present; each call then
 * leaves an intent for nextRequest, whose extras are checked key by key. reply answers that intent
 * through the matching wxapi entry activity, which must then be finishing. Tests that skip install
 * check the not-installed path, where nothing reaches WeChat and Unity gets an error payload. The
 * Alipay test polls because its result arrives later on the main thread.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.ralteto.yzx.wxapi.WXEntryActivity;
import com.ralteto.yzx.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import wechat.WeChatApp;

/** Jobs 1-5: WeChat Pay and its result, WeChat login and share, Alipay. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAndShareTest {
    private UnityPlayerActivity activity;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void weChatPayReachesWeChatAndItsResultReachesUnity() throws Exception {
        WeChatApp.install();
        new RewardActivity().startWeChatPay(activity, "wxapp", "partner", "prepay", "nonce", "123", "sign");
        // The app id is saved under appId in the wxpay preferences.
        assertEquals("wxapp", activity.getSharedPreferences("wxpay", Context.MODE_PRIVATE).getString("appId", null));
        Intent request = WeChatApp.nextRequest();
        Bundle req = request.getExtras();
        // The request carries the six arguments in order plus the default package value, since
        // none was given.
        assertEquals(Arrays.asList("wxapp", "partner", "prepay", "nonce", "123", "sign", "Sign=WXPay"),
                Arrays.asList(req.getString("_wxapi_payreq_appid"), req.getString("_wxapi_payreq_partnerid"),
                        req.getString("_wxapi_payreq_prepayid"), req.getString("_wxapi_payreq_noncestr"),
                        req.getString("_wxapi_payreq_timestamp"), req.getString("_wxapi_payreq_sign"),
                        req.getString("_wxapi_payreq_packagevalue")));

        // -2 is relayed to Unity as JSON with empty errStr and transaction.
        Activity entry = WeChatApp.reply(request, -2);
        assertTrue(entry instanceof WXPayEntryActivity);
        assertTrue(entry.isFinishing());
        assertEquals(Collections.singletonList("{\"errCode\":-2,\"errStr\":\"\",\"transaction\":\"\"}"),
                Unity.sent("OnWeChatPayResult"));
    }

    @Test
    public void payPackageValueFallsBackOnlyWhenBlank() throws Exception {
        WeChatApp.install();
        RewardActivity pay = new RewardActivity();
        // An explicit package value is kept; a blank one (a single space) is replaced by
        // Sign=WXPay.
        pay.startWeChatPay(activity, "wxapp", "p", "id", "n", "1", "s", "Sign=Other");
        assertEquals("Sign=Other", WeChatApp.nextRequest().getStringExtra("_wxapi_payreq_packagevalue"));
        pay.startWeChatPay(activity, "wxapp", "p", "id", "n", "1", "s", " ");
        assertEquals("Sign=WXPay", WeChatApp.nextRequest().getStringExtra("_wxapi_payreq_packagevalue"));
    }

    @Test
    public void payWithEmptyAppIdOrWithoutWeChatSendsNothing() {
        RewardActivity pay = new RewardActivity();
        // A blank app id is rejected before anything is saved.
        pay.startWeChatPay(activity, " ", "p", "id", "n", "1", "s");
        assertNull(activity.getSharedPreferences("wxpay", Context.MODE_PRIVATE).getString("appId", null));
        pay.startWeChatPay(activity, "wxapp", "p", "id", "n", "1", "s");
        // A real id is saved even though, without install, no request reaches WeChat.
        assertEquals("wxapp", activity.getSharedPreferences("wxpay", Context.MODE_PRIVATE).getString("appId", null));
        assertNull(WeChatApp.nextRequest());
    }

    @Test
    public void weChatLoginAsksForAuthAndTheCodeReachesUnity() throws Exception {
        WeChatApp.install();
        // An empty scope and a null state give snsapi_userinfo and wechat_sdk in the request.
        assertTrue(ShareWX.login(activity, "wxapp", "", null));
        Intent request = WeChatApp.nextRequest();
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        assertEquals("wechat_sdk", request.getStringExtra("_wxapi_sendauth_req_state"));

        Activity entry = WeChatApp.reply(request, 0);
        assertTrue(entry instanceof WXEntryActivity);
        assertTrue(entry.isFinishing());
        JSONObject result = new JSONObject(Unity.sent("OnWeChatLoginResult").get(0));
        assertEquals(0, result.getInt("errCode"));
        assertEquals("", result.getString("errStr"));
        // Only the presence of a login code is checked, not its value.
        assertFalse(result.getString("code").isEmpty());
    }

    @Test
    public void loginWithoutApiReportsMinusOne() {
        // Without WeChat, an empty and a real app id each make login return false and send errCode
        // -1, while only one not-installed share message appears for the two calls.
        assertFalse(ShareWX.login(activity, "", "snsapi_userinfo", "s"));
        assertFalse(ShareWX.login(activity, "wxapp", "snsapi_userinfo", "s"));
        String failed = "{\"code\":\"\",\"errCode\":-1,\"errStr\":\"wx api unavailable\"}";
        assertEquals(Arrays.asList(failed, failed), Unity.sent("OnWeChatLoginResult"));
        assertEquals(Collections.singletonList("{\"errCode\":-2,\"errStr\":\"wechat not installed\",\"action\":\"prepare\"}"),
                Unity.sent("OnWeChatShareResult"));
    }

    @Test
    public void shareSendsTextImageAndPageToWeChat() throws Exception {
        WeChatApp.install();
        // One 600 by 400 PNG serves as both the shared image and the page thumbnail.
        String image = pngFile(600, 400);
        assertTrue(ShareWX.initWX(activity, "wxapp"));

        // Scene 99 is out of range and goes out as 0.
        assertTrue(ShareWX.shareText(activity, "wxapp", "hello", 99));
        Bundle text = WeChatApp.nextRequest().getExtras();
        assertEquals("hello", text.getString("_wxtextobject_text"));
        assertEquals(0, text.getInt("_wxapi_sendmessagetowx_req_scene"));

        assertTrue(ShareWX.shareImagePath(activity, "wxapp", image, 1));
        Bundle picture = WeChatApp.nextRequest().getExtras();
        assertTrue(picture.getByteArray("_wximageobject_imageData").length > 0);
        assertEquals(1, picture.getInt("_wxapi_sendmessagetowx_req_scene"));

        assertTrue(ShareWX.shareWebPage(activity, "wxapp", "https://example.com/p", "Title", "Desc", image, 2));
        Bundle page = WeChatApp.nextRequest().getExtras();
        assertEquals("https://example.com/p", page.getString("_wxwebpageobject_webpageUrl"));
        assertEquals(Arrays.asList("Title", "Desc"),
                Arrays.asList(page.getString("_wxobject_title"), page.getString("_wxobject_description")));
        int thumb = page.getByteArray("_wxobject_thumbdata").length;
        // The thumbnail must be non-empty and at most 32768 bytes (32 KiB).
        assertTrue(thumb > 0 && thumb <= 32768);
        assertEquals(2, page.getInt("_wxapi_sendmessagetowx_req_scene"));
        // Successful sends put nothing on the share-result channel.
        assertEquals(Collections.emptyList(), Unity.sent("OnWeChatShareResult"));
    }

    @Test
    public void shareReportsEachBadInput() throws Exception {
        // Each bad input is reported in call order: empty text, missing file, null URL (errCode -1
        // each). initWX without install then sends two messages, not-installed for prepare and
        // then init failed.
        assertFalse(ShareWX.shareText(activity, "wxapp", "", 0));
        assertFalse(ShareWX.shareImagePath(activity, "wxapp", "/no/such/file.png", 0));
        assertFalse(ShareWX.shareWebPage(activity, "wxapp", null, "t", "d", null, 0));
        assertFalse(ShareWX.initWX(activity, "wxapp"));
        assertEquals(Arrays.asList(
                "{\"errCode\":-1,\"errStr\":\"share text is empty\",\"action\":\"text\"}",
                "{\"errCode\":-1,\"errStr\":\"share image file missing\",\"action\":\"image\"}",
                "{\"errCode\":-1,\"errStr\":\"share url is empty\",\"action\":\"webpage\"}",
                "{\"errCode\":-2,\"errStr\":\"wechat not installed\",\"action\":\"prepare\"}",
                "{\"errCode\":-1,\"errStr\":\"wx init failed\",\"action\":\"init\"}"),
                Unity.sent("OnWeChatShareResult"));
    }

    @Test
    public void alipayResultReachesUnityOnTheMainThread() throws Exception {
        RewardActivity pay = new RewardActivity();
        pay.initAlipayApi(activity, "2021000000000000");
        // An order string that is only a space produces no result, so the first OnAlipayResult
        // comes from the next call.
        pay.startAlipayPaySync(activity, "T0", " ");
        // The quote in the trade number checks that it survives JSON escaping.
        pay.startAlipayPaySync(activity, "T\"1", "app_id=2021000000000000&biz_content=%7B%7D");
        // Polls up to 300 times, 100 ms apart, draining the looper so the posted result can
        // arrive.
        for (int i = 0; i < 300 && Unity.sent("OnAlipayResult").isEmpty(); i++) {
            Thread.sleep(100);
            Unity.idle();
        }
        String payload = Unity.sent("OnAlipayResult").get(0);
        JSONObject result = new JSONObject(payload);
        assertEquals("T\"1", result.getString("trade_no"));
        // Only the presence of resultStatus is checked; the payload is the failure message.
        assertTrue(payload, result.getJSONObject("result").has("resultStatus"));
    }

    private String pngFile(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour fill; PNG is lossless, so the quality 100 passed to compress has no
        // effect.
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        // Each call overwrites the same share.png in the cache dir.
        File file = new File(activity.getCacheDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
