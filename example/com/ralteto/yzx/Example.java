/*
 * Runs the Unity-facing classes end to end under Robolectric in one test. It calls each feature in
 * the order a game would and, after each step, prints the new messages logged under the "Unity"
 * tag. The printed field is a cursor into that log, shared by print and the Alipay wait loop, so
 * each step shows only what arrived since the step before. Between calls it does the device's
 * part: it answers WeChat requests through WeChatApp, grants the overlay permission, builds and
 * starts the requested service, and drains the main looper with idle so posted callbacks run
 * before their output is read.
 */
package com.ralteto.yzx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.unity3d.player.FloatingService;
import com.unity3d.player.RecordActivity;
import com.unity3d.player.RewardActivity;
import com.unity3d.player.RewardHWActivity;
import com.unity3d.player.RewardOPActivity;
import com.unity3d.player.RewardVVActivity;
import com.unity3d.player.RewardXMActivity;
import com.unity3d.player.ShareWX;
import com.unity3d.player.ShowAnimSprite;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import wechat.WeChatApp;

/**
 * The start: Unity's part, run under Robolectric. It starts UnityPlayerActivity and calls the
 * classes as Unity's C# does, printing every message that Unity receives. What the phone would do
 * is done here too: WeChat stood in (WeChatApp), the overlay permission granted, the started
 * service run and the main thread's queue run.
 *
 * mvn -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * One app id reused for WeChat Pay, login and share, and also passed as the second argument of
     * the vivo calls.
     */
    private static final String WX_APP_ID = "wx5e1d0a2b3c4d5e6f";

    /**
     * Index of the first "Unity" log entry not yet printed; print advances it to the log size, and
     * the Alipay loop compares the log size against it to spot a new message.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the player view is
        // already the first child of the content frame.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Kept because the floating and return steps move this same view out of and back into the
        // content frame, and the drag step reads its touch listener.
        View player = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("UnityPlayerActivity started, its content: " + player.getClass().getName());

        // Installed before the first WeChat call. nextRequest then yields each intent sent to
        // WeChat, and reply answers it with an error code.
        WeChatApp.install();
        RewardActivity payments = new RewardActivity();
        // The timestamp is whole seconds, e.g. 1700000000123 ms becomes "1700000000".
        payments.startWeChatPay(activity, WX_APP_ID, "1900000109", "wx27200939552265", "5K8264ILTKCH16CQ",
                String.valueOf(System.currentTimeMillis() / 1000), "C380BEC2BFD727A4B6845133519F3AD6");
        // Answering with ERR_USER_CANCEL sends the pay result back to Unity as a cancel, which
        // print then shows.
        WeChatApp.reply(WeChatApp.nextRequest(), BaseResp.ErrCode.ERR_USER_CANCEL);
        print("1-2 WeChat Pay, cancelled in WeChat");

        // Empty scope and state are passed; PaymentAndShareTest shows the request then carries
        // snsapi_userinfo and wechat_sdk.
        ShareWX.login(activity, WX_APP_ID, "", "");
        WeChatApp.reply(WeChatApp.nextRequest(), BaseResp.ErrCode.ERR_OK);
        print("3 WeChat login");

        // Each call returns a boolean that is printed inline; string concatenation runs initWX,
        // shareText and shareWebPage left to right, the page with no thumbnail and scene 1.
        System.out.println("4 WeChat share: init " + ShareWX.initWX(activity, WX_APP_ID)
                + ", text " + ShareWX.shareText(activity, WX_APP_ID, "Come and see my pet!", 0)
                + ", page " + ShareWX.shareWebPage(activity, WX_APP_ID, "https://example.com/pet", "My pet",
                        "It floats on my desktop", null, 1));
        // The file does not exist, so instead of reaching WeChat this reports a "share image file
        // missing" error to Unity.
        ShareWX.shareImagePath(activity, WX_APP_ID, "/sdcard/missing.png", 0);
        print("4 WeChat share of a missing image");

        payments.initAlipayApi(activity, "2021000000000000");
        payments.startAlipayPaySync(activity, "T20261217001", "app_id=2021000000000000&biz_content=%7B%7D");
        // The Alipay result arrives later, so this polls every 100 ms, draining the looper each
        // time, until a new "Unity" message appears or 300 tries (about 30 seconds) pass.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("Unity").size() == printed; i++) {
            Thread.sleep(100);
            idle();
        }
        print("5 Alipay");

        RewardHWActivity huawei = new RewardHWActivity();
        huawei.initHuaWeiRewardAd(activity, "testx9dtjwj8hp");
        // idle runs what init posted to the main looper, and the pause puts time between init and
        // the show call.
        idle();
        Thread.sleep(500);
        huawei.rewardAdShow(activity);
        print("6 Huawei rewarded ad");

        RewardOPActivity oppo = new RewardOPActivity();
        oppo.initOppoSdk(activity, "30000000", "1000000", true);
        oppo.loadOppoRewardVideo();
        oppo.showOppoRewardVideo();
        print("7 OPPO rewarded video");
        // The ad and the SDK are released only after print has read the reward result.
        oppo.destroyOppoRewardVideo();
        oppo.destroyOppoSdk();

        RewardVVActivity vivo = new RewardVVActivity();
        // The position id given to init is the one show uses; RewardAdsTest shows a load uses the
        // id from init.
        vivo.initVivoSdk(activity, "vivo-media", WX_APP_ID, "vivo-pos", false);
        vivo.showVivoRewardAd(activity, "vivo-pos", WX_APP_ID);
        print("8 vivo rewarded video");

        RewardXMActivity xiaomi = new RewardXMActivity();
        // The up id must be set before show; RewardAdsTest shows that with none, or with a
        // placeholder, the Xiaomi show reports false.
        xiaomi.setRewardUpId("mi-reward-up");
        xiaomi.initMiMoSdk(activity, "2882303761500000000", "5000000000000", false);
        xiaomi.showMiRewardAd(activity);
        print("9 Xiaomi rewarded video");

        // Init comes first so its success message reaches Unity before the event callbacks.
        RecordActivity.initRecord(activity, true);
        RecordActivity.sendRecordEvent(activity, "Pet Fed", "{\"Food\":\"fish\",\"count\":2}");
        RecordActivity.sendRegisterEvent(activity, "wechat", true);
        // The ninth argument is the error code, 0 because the purchase succeeded.
        RecordActivity.sendPurchaseEvent(activity, "T20261217001", "Pet food", "food_1", 6, "CNY", "alipay", true, 0);
        print("10 conversion events");

        // The permission is granted only further down, so this prints false and
        // requestOverlayPermission starts the settings screen for a result, with code 2084 as
        // FloatingTest checks.
        System.out.println("11 overlay permission: " + ShowAnimSprite.checkOverlayPermission(activity));
        ShowAnimSprite.requestOverlayPermission(activity);
        System.out.println("11 asked for it with request code "
                + shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // Granted before showExitDialog, which otherwise asks for the permission again instead of
        // floating the pet.
        ShadowSettings.setCanDrawOverlays(true);

        ShowAnimSprite.showExitDialog(activity);
        // showExitDialog only asks the system to start FloatingService; Robolectric records that
        // intent, so the service is built from it and given create and startCommand here.
        ServiceController<FloatingService> service = Robolectric.buildService(FloatingService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        idle();
        // The task is not moved to the back synchronously, so this polls up to 50 times, 100 ms
        // apart (about 5 seconds).
        for (int i = 0; i < 50 && !shadowOf(activity).isTaskMovedToBack(); i++) {
            Thread.sleep(100);
            idle();
        }
        System.out.println("12 floating: " + FloatingService.overlayParams.width + "x" + FloatingService.overlayParams.height
                + " overlay window, notification " + (shadowOf(service.get()).getLastForegroundNotification() != null)
                + ", task moved to back " + shadowOf(activity).isTaskMovedToBack());

        // The drag listener sits on the player view once it floats.
        View.OnTouchListener drag = shadowOf(player).getOnTouchListener();
        // Finger x goes 200, 260, 150, 60 px right then 110 left. With the window starting at 0 as
        // in FloatingTest, x follows the offset from DOWN and ends at 150 - 200 = -50.
        drag.onTouch(player, touch(MotionEvent.ACTION_DOWN, 200));
        drag.onTouch(player, touch(MotionEvent.ACTION_MOVE, 260));
        drag.onTouch(player, touch(MotionEvent.ACTION_MOVE, 150));
        drag.onTouch(player, touch(MotionEvent.ACTION_UP, 150));
        print("13 drag right then left, the window now at x=" + FloatingService.overlayParams.x);

        ShowAnimSprite.returnToUnity(activity);
        // The stop request is read before destroy because returnToUnity only asks for the stop;
        // destroy then runs the service teardown as the system would.
        boolean stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null;
        service.destroy();
        idle();
        // Checks that the player's parent is again the content frame.
        System.out.println("14 back to full screen: content again " + (player.getParent() == activity.findViewById(android.R.id.content))
                + ", service stopped " + stopped);
    }

    /** Prints what Unity received since the last call. */
    private void print(String step) {
        // Drains the looper first so results posted to the main thread are in the log before it is
        // read.
        idle();
        System.out.println(step + ":");
        java.util.List<ShadowLog.LogItem> received = ShadowLog.getLogsForTag("Unity");
        // Starts at the cursor and leaves it at the log size, so the next step prints only newer
        // messages.
        for (; printed < received.size(); printed++) {
            System.out.println("  Unity <- " + received.get(printed).msg);
        }
    }

    private static void idle() {
        // Runs the main looper's due tasks on the test thread; in Robolectric, posted work stays
        // queued until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MotionEvent touch(int action, float x) {
        // A single-pointer event at (x, 300), with the current uptime as down and event time; y is
        // fixed so only horizontal motion varies.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 300, 0);
    }
}
