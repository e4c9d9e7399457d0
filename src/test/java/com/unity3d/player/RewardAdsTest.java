/*
 * Tests the four rewarded-ad wrappers, each driven as Unity would drive it and judged by the
 * OnRewardAdResult messages it sends: "true" for a granted reward, "false" or an error string
 * otherwise. Each test builds its wrapper fresh on a started UnityPlayerActivity. Unity.idle runs
 * callbacks posted to the main looper, so checks before and after it show which results are sent
 * at once and which are posted. finished supplies an already finishing activity for the
 * invalid-activity cases.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Jobs 6-9: rewarded ads from Huawei, OPPO, vivo and Xiaomi; Unity gets OnRewardAdResult. */
@RunWith(RobolectricTestRunner.class)
public class RewardAdsTest {
    /**
     * The result list after exactly one granted reward.
     */
    private static final List<String> REWARDED = Collections.singletonList("true");

    private UnityPlayerActivity activity;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @Test
    public void huaweiShowsALoadedAdAndReportsTheReward() throws Exception {
        RewardHWActivity huawei = new RewardHWActivity();
        huawei.initHuaWeiRewardAd(activity, "hw-ad");
        Unity.idle();
        // Init alone reports nothing.
        assertEquals(Collections.emptyList(), results());

        // The 510 ms pause keeps the show from counting as too soon after init.
        Thread.sleep(510);
        huawei.rewardAdShow(activity);
        Unity.idle();
        assertEquals(REWARDED, results());
    }

    @Test
    public void huaweiDropsFastAndPendingCallsAndReportsFailures() throws Exception {
        RewardHWActivity huawei = new RewardHWActivity();
        huawei.initHuaWeiRewardAd(activity, "");
        Unity.idle();
        Thread.sleep(510);
        // With an empty ad id the load fails. The second show comes too fast and the third arrives
        // while the first is still pending, so only one false is reported after idle.
        huawei.rewardAdShow(activity);
        huawei.rewardAdShow(activity);
        Thread.sleep(510);
        huawei.rewardAdShow(activity);
        Unity.idle();
        assertEquals(Collections.singletonList("false"), results());

        Thread.sleep(510);
        // A null activity is refused with false at once, without idle.
        huawei.rewardAdShow(null);
        assertEquals(Arrays.asList("false", "false"), results());
    }

    @Test
    public void oppoShowsWhenTheLoadSucceedsOrAtOnceWhenReady() {
        RewardOPActivity oppo = new RewardOPActivity();
        oppo.initOppoSdk(activity, "op-app", "op-pos", true);
        // A show before any load starts one and shows on success, so the reward is posted and
        // appears only after idle.
        oppo.showOppoRewardVideo();
        assertEquals(Collections.emptyList(), results());
        Unity.idle();
        assertEquals(REWARDED, results());

        oppo.loadOppoRewardVideo();
        Unity.idle();
        // Once loaded, show reports at once, and the idle after it adds nothing.
        oppo.showOppoRewardVideo();
        assertEquals(Arrays.asList("true", "true"), results());
        Unity.idle();
        assertEquals(2, results().size());
        oppo.destroyOppoRewardVideo();
        oppo.destroyOppoSdk();
    }

    @Test
    public void oppoReportsFalseOnlyForARequestedLoadThatFailsOrAShowThatThrows() {
        RewardOPActivity oppo = new RewardOPActivity();
        oppo.initOppoSdk(activity, "op-app", "", false);
        // With an empty position id a plain load fails without reporting; the show after it, which
        // requests a load, reports the first false.
        oppo.loadOppoRewardVideo();
        Unity.idle();
        assertEquals(Collections.emptyList(), results());
        oppo.showOppoRewardVideo();
        Unity.idle();

        oppo.initOppoSdk(activity, "op-app", "op-pos", false);
        // Destroying the video before idle lets the pending show fail, giving the second false.
        oppo.showOppoRewardVideo();
        oppo.destroyOppoRewardVideo();
        Unity.idle();
        assertEquals(Arrays.asList("false", "false"), results());
    }

    @Test
    public void vivoLoadsAFreshAdAndShowsItWhenReady() {
        RewardVVActivity vivo = new RewardVVActivity();
        vivo.initVivoSdk(activity, "vv-media", "wx-app", "vv-pos", false);
        // Init and show use the same position id, and the reward arrives after idle.
        vivo.showVivoRewardAd(activity, "vv-pos", "wx-app");
        Unity.idle();
        assertEquals(REWARDED, results());
    }

    @Test
    public void vivoReportsAnEmptyPosIdAFailedLoadAndAnInvalidActivity() {
        RewardVVActivity vivo = new RewardVVActivity();
        vivo.initVivoSdk(activity, "vv-media", "wx-app", "", false);
        // A blank id at show is refused with false at once.
        vivo.showVivoRewardAd(activity, " ", "wx-app");
        // The ad params built at init keep their empty posId, so this load fails.
        vivo.showVivoRewardAd(activity, "vv-pos", "wx-app");
        Unity.idle();
        // A finishing activity is refused with false.
        vivo.showVivoRewardAd(finished(), "vv-pos", "wx-app");
        assertEquals(Arrays.asList("false", "VivoAdError{code=402, msg=posId is empty}", "false"), results());
    }

    @Test
    public void vivoGivesUpAfterFourShowAttempts() {
        RewardVVActivity vivo = new RewardVVActivity();
        vivo.initVivoSdk(activity, "vv-media", "wx-app", "vv-pos", false);
        // Three quick requests queue six ready/cached callbacks for one round of attempts.
        for (int i = 0; i < 3; i++) {
            vivo.showVivoRewardAd(activity, "vv-pos", "wx-app");
        }
        Unity.idle();
        // All three requests together end in a single false.
        assertEquals(Collections.singletonList("false"), results());
    }

    @Test
    public void xiaomiLoadsAFreshAdAndShowsIt() {
        RewardXMActivity xiaomi = new RewardXMActivity();
        // Padding around the up id does not stop the ad from loading.
        xiaomi.setRewardUpId(" mi-up ");
        xiaomi.initMiMoSdk(activity, "mi-app", "mi-key", false);
        xiaomi.showMiRewardAd(activity);
        Unity.idle();
        assertEquals(REWARDED, results());
    }

    @Test
    public void xiaomiReportsFalseForABadUpIdALoadErrorAndAShowError() {
        RewardXMActivity xiaomi = new RewardXMActivity();
        // Four falses, in order: no up id, the placeholder id, an empty app id and key (a load
        // error, posted), and a finishing activity at show.
        xiaomi.showMiRewardAd(activity);
        xiaomi.setRewardUpId("REPLACE_WITH_UP_ID");
        xiaomi.showMiRewardAd(activity);
        xiaomi.setRewardUpId("mi-up");
        xiaomi.initMiMoSdk(activity, "", "", false);
        xiaomi.showMiRewardAd(activity);
        Unity.idle();
        xiaomi.initMiMoSdk(activity, "mi-app", "mi-key", false);
        xiaomi.showMiRewardAd(finished());
        Unity.idle();
        assertEquals(Arrays.asList("false", "false", "false", "false"), results());
    }

    private static List<String> results() {
        return Unity.sent("OnRewardAdResult");
    }

    private static Activity finished() {
        // setup and then finish leave the activity finishing, the state the wrappers refuse.
        Activity finished = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        finished.finish();
        return finished;
    }
}
