/*
 * Tests the floating-pet feature: asking for the overlay permission, moving the Unity player view
 * out of the activity into an overlay window run by FloatingService, dragging that window, and
 * putting the view back. Each test starts a fresh UnityPlayerActivity and keeps its player view,
 * so assertions can follow where that view is attached. floatPet does what the system would after
 * showExitDialog, building and starting the service from the recorded intent, and most tests build
 * on it. Calls that could block are run through assertReturns, which fails after two seconds
 * instead of hanging the suite.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

/** Jobs 11-14: overlay permission, floating the pet, dragging it, and bringing it back. */
@RunWith(RobolectricTestRunner.class)
public class FloatingTest {
    private UnityPlayerActivity activity;
    private UnityPlayer player;

    @Before
    public void startUnity() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The content frame's first child is cast to UnityPlayer; the same instance is followed
        // through floating and returning.
        player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void overlayPermissionIsCheckedAndAskedForOnlyWhenMissing() {
        // Set explicitly because the test needs both the false and the true answer.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(ShowAnimSprite.checkOverlayPermission(activity));
        ShowAnimSprite.requestOverlayPermission(activity);
        // The request opens the system overlay settings for this package with request code 2084.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals("package:com.ralteto.yzx", asked.intent.getDataString());
        assertEquals(2084, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(ShowAnimSprite.checkOverlayPermission(activity));
        ShowAnimSprite.requestOverlayPermission(activity);
        // Once granted, requestOverlayPermission starts nothing, so no started-for-result entry is
        // left.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void withoutPermissionOrPlayerNothingFloats() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // Without permission, showExitDialog asks for it with the same 2084 code instead of
        // floating.
        ShowAnimSprite.showExitDialog(activity);
        assertEquals(2084, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        // A plain Activity has no Unity player, so even with permission no service starts and the
        // real player stays in its content frame.
        ShowAnimSprite.showExitDialog(Robolectric.buildActivity(Activity.class).setup().get(), 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertSame(activity.findViewById(android.R.id.content), player.getParent());

        // Before onCreate the player field is there but null.
        Activity unstarted = Robolectric.buildActivity(UnityPlayerActivity.class).get();
        // Runs on its own thread so a hang fails the test after two seconds instead of blocking
        // it; the call must also start no service.
        assertReturns(() -> ShowAnimSprite.showExitDialog(unstarted, 2));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void returnToUnityWithNoPlayerAnywhereOnlyStopsTheService() throws Exception {
        // With the static player cleared, the service has no view to give back and the unstarted
        // activity has none either.
        FloatingService.mUnityPlayer = null;
        Activity unstarted = Robolectric.buildActivity(UnityPlayerActivity.class).get();
        // returnToUnity looks for the player on the UI thread, so its lookup is timed on its own.
        Method lookup = ShowAnimSprite.class.getDeclaredMethod("tryGetUnityPlayerFromActivity", Activity.class);
        // The private lookup is called through reflection so assertReturns can time it off the
        // main thread.
        lookup.setAccessible(true);
        assertReturns(() -> lookup.invoke(null, unstarted));

        // The only effect left is the stop request for FloatingService; the started activity's
        // player stays where it was.
        ShowAnimSprite.returnToUnity(unstarted);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(FloatingService.class.getName(), stopped.getComponent().getClassName());
        assertSame(activity.findViewById(android.R.id.content), player.getParent());
    }

    @Test
    public void showExitDialogFloatsThePlayerInAForegroundOverlay() throws Exception {
        ServiceController<FloatingService> service = floatPet();

        // Once floating, the player has no ViewGroup parent and the content frame is empty.
        assertFalse(player.getParent() instanceof ViewGroup);
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        // overlayParams is a static field shared with the service: an application-overlay window,
        // 400 by 300 for the float size 2 that floatPet passes.
        WindowManager.LayoutParams params = FloatingService.overlayParams;
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(Arrays.asList(400, 300), Arrays.asList(params.width, params.height));
        assertTrue(FloatingService.overlayActive);
        // The service runs in the foreground with a notification on the FloatingServiceChannel
        // channel.
        assertEquals("FloatingServiceChannel",
                shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // The task move is not synchronous, so this polls up to 50 times, 100 ms apart.
        for (int i = 0; i < 50 && !shadowOf(activity).isTaskMovedToBack(); i++) {
            Thread.sleep(100);
            Unity.idle();
        }
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void draggingPastEightDpMovesTheWindowAndTellsUnityTheDirection() throws Exception {
        floatPet();
        View.OnTouchListener drag = shadowOf(player).getOnTouchListener();

        // DOWN plus a 5,5 px move (about 7 px) stays under the eight-dp start distance at this
        // density, so nothing is consumed and no pick-up is sent.
        assertFalse(drag.onTouch(player, touch(MotionEvent.ACTION_DOWN, 100, 100)));
        assertFalse(drag.onTouch(player, touch(MotionEvent.ACTION_MOVE, 105, 105)));
        assertEquals(Collections.emptyList(), Unity.sent("StartPickUpPet"));

        // A 50 px move starts the drag: the event is consumed, and the window x is the finger
        // offset from DOWN, 150 - 100 = 50.
        assertTrue(drag.onTouch(player, touch(MotionEvent.ACTION_MOVE, 150, 100)));
        assertEquals(50, FloatingService.overlayParams.x);
        assertTrue(drag.onTouch(player, touch(MotionEvent.ACTION_MOVE, 160, 100)));
        // The window ends at (90 - 100, 120 - 100) = (-10, 20). Direction is reported as 1 for the
        // first rightward move and -1 for the leftward one; the second rightward move repeats no
        // report.
        assertTrue(drag.onTouch(player, touch(MotionEvent.ACTION_MOVE, 90, 120)));
        assertEquals(Arrays.asList(-10, 20), Arrays.asList(FloatingService.overlayParams.x, FloatingService.overlayParams.y));
        assertEquals(Collections.singletonList("success"), Unity.sent("StartPickUpPet"));
        assertEquals(Arrays.asList("1", "-1"), Unity.sent("OnOverlayDrag"));

        // CANCEL ends the drag, is consumed, and sends StopPickUpPet and direction 0; the UP after
        // it is not consumed and sends nothing more.
        assertTrue(drag.onTouch(player, touch(MotionEvent.ACTION_CANCEL, 90, 120)));
        assertFalse(drag.onTouch(player, touch(MotionEvent.ACTION_UP, 90, 120)));
        assertEquals(Collections.singletonList("success"), Unity.sent("StopPickUpPet"));
        assertEquals(Arrays.asList("1", "-1", "0"), Unity.sent("OnOverlayDrag"));
    }

    @Test
    public void returnToUnityPutsThePlayerBackAndStopsTheService() throws Exception {
        ServiceController<FloatingService> service = floatPet();

        // returnToUnity puts the view back into the content frame at full alpha with no touch
        // listener and asks the service to stop.
        ShowAnimSprite.returnToUnity(activity);
        assertSame(activity.findViewById(android.R.id.content), player.getParent());
        assertEquals(1f, player.getAlpha(), 0f);
        assertNull(shadowOf(player).getOnTouchListener());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(FloatingService.class.getName(), stopped.getComponent().getClassName());

        // Destroying the service later leaves foreground mode and clears overlayActive without
        // detaching the player again.
        service.destroy();
        Unity.idle();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(FloatingService.overlayActive);
        assertSame(activity.findViewById(android.R.id.content), player.getParent());
    }

    /** Floats the pet as Unity does, then runs the service that the system would start. */
    private ServiceController<FloatingService> floatPet() {
        ShadowSettings.setCanDrawOverlays(true);
        ShowAnimSprite.showExitDialog(activity, 2);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        // The float size reaches the service both as the floatSize extra and as the static
        // requestedFloatSize.
        assertEquals(2, started.getIntExtra("floatSize", 0));
        assertEquals(2, FloatingService.requestedFloatSize);
        ServiceController<FloatingService> service =
                Robolectric.buildService(FloatingService.class, started).create().startCommand(0, 1);
        // Lets whatever the service posted to the main looper run before callers assert.
        Unity.idle();
        return service;
    }

    /** Runs the call on another thread and fails if it has not returned within two seconds. */
    private static void assertReturns(ThrowingRunnable call) throws InterruptedException {
        Thread thread = new Thread(() -> {
            try {
                // Throwables are swallowed because only whether the call returns is checked.
                call.run();
            } catch (Throwable ignored) {
            }
        });
        // A daemon thread, so a call stuck for good cannot keep the JVM alive after the run.
        thread.setDaemon(true);
        thread.start();
        // join waits at most 2000 ms; isAlive then tells a hang from a return.
        thread.join(2000);
        assertFalse("still running after two seconds", thread.isAlive());
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Times are fixed at 0; only the positions change between events.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }
}
