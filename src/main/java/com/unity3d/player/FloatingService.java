/*
 * Shows the Unity player's view in a draggable floating overlay window, run from a foreground
 * service. The static mUnityPlayer must be set before the service starts. onCreate moves the view
 * out of its current parent into a WindowManager window, installs a touch listener that moves the
 * window and reports drag start, direction and stop to the Unity object "ShowAnimSpriteManager",
 * then resumes the player and sets overlayActive. onStartCommand keeps the service in the
 * foreground with a low-importance notification. onDestroy and detachUnityViewFromWindowManager
 * take the view back out of the overlay window.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FloatingService extends Service {
    private static final String CHANNEL_ID = "FloatingServiceChannel";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Shared with code outside this class; onCreate stops the service if this or its view is null
     * when the posted setup runs.
     */
    public static volatile UnityPlayer mUnityPlayer;
    /**
     * Becomes true only after the view is in the overlay and the player is resumed; onDestroy and
     * restoreOverlayToFullScreen clear it.
     */
    public static volatile boolean overlayActive = false;

    private WindowManager mWindowManager;

    /**
     * The same object the drag listener mutates, so anyone reading it sees the window's current
     * offset and size.
     */
    public static WindowManager.LayoutParams overlayParams;

    /** The size that ShowAnimSprite.showExitDialog asked for when it started the service. */
    public static volatile int requestedFloatSize = 1;

    // onCreate：把 UnityPlayer 的 View 挂到悬浮窗上，并处理拖拽
    @Override
    public void onCreate() {
        super.onCreate();

        // Without overlay permission a TYPE_APPLICATION_OVERLAY window cannot be added, so the
        // service ends before any view is touched.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }

       WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                android.graphics.PixelFormat.TRANSLUCENT);
        // With CENTER gravity, x and y are pixel offsets from the screen centre, so 0,0 centres
        // the 400 by 300 px window and dragging adds to these offsets.
        params.gravity = android.view.Gravity.CENTER;
        params.x = 0;
        params.y = 0;
        params.width = 400;
        params.height = 300;
        params.alpha = 1.0f;

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Posting defers the view work until after onCreate returns, and it runs on the main
        // thread that owns the views.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (mUnityPlayer == null || mUnityPlayer.getView() == null) {
                    stopSelf();
                    return;
                }

                View unityView = mUnityPlayer.getView();

                overlayParams = params;

                // A view that still has a parent cannot be added to another window, so it is first
                // taken out of the activity layout.
                if (unityView.getParent() != null && unityView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) unityView.getParent()).removeView(unityView);
                }

                // If the parent could not be cleared, for example because the view is already in
                // an overlay window, adding is skipped rather than risking a second add.
                if (unityView.getParent() == null) {
                    mWindowManager.addView(unityView, params);
                }

                // One-element arrays let the anonymous listener keep mutable state between touch
                // events, since it can only capture effectively final locals.
                final int[] initialX = new int[1];
                final int[] initialY = new int[1];
                final float[] initialTouchX = new float[1];
                final float[] initialTouchY = new float[1];
                final boolean[] isDragging = new boolean[1];
                final int[] lastDir = new int[1]; // 0=中立, -1=左, 1=右

                // The 8 dp drag threshold in pixels; at density 2.75 it is 22 px.
                final float dragGapPx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

                unityView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            // Stores the window offset and screen touch point that all later moves
                            // are measured from; returning false lets Unity still receive the
                            // press.
                            case MotionEvent.ACTION_DOWN: {
                                initialX[0] = params.x;
                                initialY[0] = params.y;
                                initialTouchX[0] = event.getRawX();
                                initialTouchY[0] = event.getRawY();
                                isDragging[0] = false;
                                lastDir[0] = 0;
                                return false;
                            }

                            case MotionEvent.ACTION_MOVE: {
                                float dx = event.getRawX() - initialTouchX[0];
                                float dy = event.getRawY() - initialTouchY[0];

                                // Example with a 22 px threshold: a move of 10 px right and 20 px
                                // down gives a distance of about 22.4, so dragging starts with
                                // direction 1.
                                if (!isDragging[0]) {
                                    if (Math.hypot(dx, dy) >= dragGapPx) {
                                        isDragging[0] = true;

                                        // 第一次识别到拖拽：先启动拖拽动画
                                        int dirInit = (dx > 0) ? 1 : -1;
                                        // lastDir was reset to 0 on ACTION_DOWN, so this holds on
                                        // the first recognised drag and the pick-up and direction
                                        // messages go out once per gesture.
                                        if (lastDir[0] != dirInit) {
                                            lastDir[0] = dirInit;
                                            if (mUnityPlayer != null) {
                                                UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "StartPickUpPet", "success");
                                                UnityPlayer.UnitySendMessage(
                                                        "ShowAnimSpriteManager",
                                                        "OnOverlayDrag",
                                                        dirInit == 1 ? "1" : "-1");
                                            }
                                        }
                                    }
                                }

                                // The position is the start offset plus the total displacement
                                // since ACTION_DOWN, not a sum of per-event steps, so truncation
                                // does not build up; starting at x 0 with dx 57.6 gives x 57.
                                if (isDragging[0]) {
                                    params.x = initialX[0] + (int) dx;
                                    params.y = initialY[0] + (int) dy;

                                    // Layout errors are swallowed so a failed update does not end
                                    // the gesture.
                                    try { mWindowManager.updateViewLayout(unityView, params); } catch (Throwable ignore) {}

                                    // Direction comes from the total displacement since the press,
                                    // not the latest step, and Unity is told only when its sign
                                    // flips.
                                    int dir = (dx > 0) ? 1 : -1;
                                    if (dir != lastDir[0]) {
                                        lastDir[0] = dir;
                                        if (mUnityPlayer != null) {
                                            UnityPlayer.UnitySendMessage(
                                                    "ShowAnimSpriteManager",
                                                    "OnOverlayDrag",
                                                    dir == 1 ? "1" : "-1");
                                        }
                                    }
                                    // Consuming moves while dragging keeps them from also reaching
                                    // Unity as input.
                                    return true;
                                }
                                return false;
                            }


                            case MotionEvent.ACTION_CANCEL:
                            // CANCEL is handled like UP so Unity gets the stop and the neutral
                            // direction "0" even when the gesture is aborted.
                            case MotionEvent.ACTION_UP: {
                                if (isDragging[0]) {
                                    if (mUnityPlayer != null) {
                                        UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "StopPickUpPet", "success");
                                        UnityPlayer.UnitySendMessage("ShowAnimSpriteManager", "OnOverlayDrag", "0");
                                    }
                                    isDragging[0] = false;
                                    return true;
                                }
                                return false;
                            }
                        }
                        return false;
                    }
                });


                // 悬浮层显示后再 resume
                mUnityPlayer.resume();
                // Unity is told it has focus even though the overlay window is created not
                // focusable.
                mUnityPlayer.windowFocusChanged(true);

                overlayActive = true;

            } catch (Throwable t) {
                t.printStackTrace();
                stopSelf();
            }
        });
    }

    // 静态方法：立即从悬浮窗移除 UnityPlayer 的 View（returnToUnity 在 setContentView 之前调用）
    public static void detachUnityViewFromWindowManager(Activity activity) {
        View view = (mUnityPlayer != null) ? mUnityPlayer.getView() : null;
        // In the overlay window the view's parent is the window's root, which is not a ViewGroup.
        if (view == null || view.getParent() == null || view.getParent() instanceof ViewGroup) {
            return;
        }
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // removeViewImmediate detaches synchronously, so when this returns the view has no parent
        // and can be placed in the activity's layout.
        wm.removeViewImmediate(view);
    }

    // 静态方法：在主线程重置悬浮层标志
    public static void restoreOverlayToFullScreen() {
        // Only the flag is cleared; the view and window are left as they are.
        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    overlayActive = false;
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    // onStartCommand：只负责 startForeground（不重复 addView）
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android 8 and later the channel must exist before a notification using it is posted.
        createNotificationChannelIfNeeded();
        Notification notification = buildNotification();
        startForeground(NOTIFICATION_ID, notification);

        // START_STICKY lets the system restart the service after it is killed; onCreate then runs
        // again and still needs mUnityPlayer.
        return START_STICKY;
    }


    private void createNotificationChannelIfNeeded() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Looking the channel up first means repeated start commands do not recreate it.
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
        if (channel == null) {
            channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Floating Overlay",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Floating overlay service");
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Floating Overlay")
                .setContentText("Running")
                .setSmallIcon(android.R.drawable.ic_dialog_info);

        // Priority applies on older platforms; on newer ones the channel's low importance decides.
        builder.setPriority(Notification.PRIORITY_LOW);

        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 退出前重置标志、释放悬浮层资源
        overlayActive = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // 释放悬浮层对 UnityPlayer.View 的占用
                if (mUnityPlayer != null && mUnityPlayer.getView() != null) {
                    if (mUnityPlayer.getView().getParent() != null) {
                        mWindowManager.removeView(mUnityPlayer.getView());
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });

        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    // ------------- 工具方法：附着 / 释放 UnityPlayer.View （可选） -------------

    // 安全地添加悬浮层
    private void attachUnityView(View unityView, WindowManager.LayoutParams params) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (unityView.getParent() != null && unityView.getParent() instanceof ViewGroup) {
                    if (mUnityPlayer != null) {
                        mUnityPlayer.windowFocusChanged(false);
                        mUnityPlayer.pause();
                    }
                    ((ViewGroup) unityView.getParent()).removeView(unityView);
                }
                // The view gets FrameLayout params with the overlay's width and height, so its own
                // layout params match the window size.
                unityView.setLayoutParams(new FrameLayout.LayoutParams(params.width, params.height));
                if (unityView.getParent() == null) {
                    mWindowManager.addView(unityView, params);
                }
                if (mUnityPlayer != null) {
                    mUnityPlayer.requestFocus();
                    mUnityPlayer.windowFocusChanged(true);
                    mUnityPlayer.resume();
                }
            } catch (Throwable t) {
                t.printStackTrace();
                stopSelf();
            }
        });
    }

    // 安全地移除悬浮层
    private void detachUnityView(View unityView) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (mUnityPlayer != null) {
                    mUnityPlayer.windowFocusChanged(false);
                    mUnityPlayer.pause();
                }
                if (unityView.getParent() != null && unityView.getParent() instanceof ViewGroup) {
                    mWindowManager.removeView(unityView);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
