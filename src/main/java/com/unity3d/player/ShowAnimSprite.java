/*
 * Moves the activity's existing UnityPlayer into a floating overlay run by FloatingService and
 * back again, and checks or requests the draw-over-other-apps permission the overlay needs.
 * showExitDialog finds the player by reflection, stores it in FloatingService's static
 * mUnityPlayer, hides it, starts the service and, once FloatingService.overlayActive is true or
 * three seconds pass, sends the task to the background. returnToUnity reverses this on the UI
 * thread, reads the same static player, reattaches it as the content view and stops the service.
 * The two methods share state only through FloatingService's static fields.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/**
 * Holds no instance state. Every method is static and takes the activity that owns the
 * UnityPlayer.
 */
public class ShowAnimSprite {

    /**
     * Request code used by both permission paths when they open the overlay settings screen. The
     * settings result comes back to the activity's onActivityResult with this code.
     */
    public static final int OVERLAY_PERMISSION_REQ_CODE = 2084;

    /**
     * 检查悬浮窗权限
     * @param activity Unity的Activity
     * @return true表示有权限，false表示无权限
     */
    public static boolean checkOverlayPermission(Activity activity) {
        Log.d("ShowAnimSprite", "checkOverlayPermission");
        
        // Only reports the permission and never prompts. Callers that need the prompt use
        // requestOverlayPermission.
        if (!Settings.canDrawOverlays(activity)) {
            Log.d("ShowAnimSprite", "no overlay permission");
            return false;
        }
        return true;
    }
    
    /**
     * 请求悬浮窗权限（会跳转到系统设置页面）
     * @param activity Unity的Activity
     */
    public static void requestOverlayPermission(Activity activity) {
        // Does nothing when the permission is already granted, so calling it repeatedly opens the
        // settings screen only while access is missing.
        if (!Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The package URI makes the settings screen open on this app's entry rather than the
            // full list of apps.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            Log.d("ShowAnimSprite", "request overlay permission");
        }
    }

    /**
     * 以默认尺寸 1 将 UnityPlayer 转入悬浮窗
     */
    public static void showExitDialog(Activity activity) {
        // Passes a size of 1, which reaches FloatingService both through its static field and as
        // the floatSize extra.
        showExitDialog(activity, 1);
    }

    /**
     * 将现有 UnityPlayer 转入悬浮窗服务显示，并把 Activity 退到后台
     * @param activity Unity的Activity
     * @param size 悬浮窗尺寸
     */
    public static void showExitDialog(Activity activity, int size) {
        // 无悬浮窗权限时跳转到系统设置
        if (!Settings.canDrawOverlays(activity)) {
            // Without the permission the method stops here. Nothing is moved or hidden, and the
            // caller must call again after the user grants access.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
            return;
        }

        // 不创建新的 UnityPlayer；通过反射复用现有 UnityPlayer 实例以保持绘制与画布不变
        UnityPlayer currentPlayer = null;
        try {
            Class<?> cls = activity.getClass();
            // Walks from the concrete activity class up through its superclasses, because
            // getDeclaredField only sees fields declared on that exact class. The loop stops at
            // the first class that declares mUnityPlayer, even when its value is null or not a
            // UnityPlayer, and then leaves currentPlayer null.
            while (cls != null && currentPlayer == null) {
                try {
                    Field f = cls.getDeclaredField("mUnityPlayer");
                    f.setAccessible(true);
                    Object obj = f.get(activity);
                    if (obj instanceof UnityPlayer) {
                        currentPlayer = (UnityPlayer) obj;
                    }
                    break;
                } catch (NoSuchFieldException ignored) {
                    cls = cls.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}

        // The player is published in the static field before the service starts, so
        // FloatingService can read it once it runs.
        if (currentPlayer != null) {
            FloatingService.mUnityPlayer = currentPlayer;
            Log.d("ShowAnimSprite", "UnityPlayer: reused existing instance");
            activity.runOnUiThread(() -> {
                try {
                    Log.d("ShowAnimSprite", "UnityPlayer before alpha=" + FloatingService.mUnityPlayer.getAlpha());
                    // Setting alpha to 0 hides the player in place. returnToUnity later restores
                    // it with setAlpha(1.0f).
                    FloatingService.mUnityPlayer.setAlpha(0f);
                    Log.d("ShowAnimSprite", "UnityPlayer after  alpha=" + FloatingService.mUnityPlayer.getAlpha());
                    View v = FloatingService.mUnityPlayer.getView();
                    if (v != null) {
                        // 背景透明（由父容器控制）
                        v.setBackgroundColor(Color.TRANSPARENT);
                        Log.d("ShowAnimSprite", "Unity view class=" + v.getClass().getName());
                        View parent = (v.getParent() instanceof View) ? (View) v.getParent() : null;
                        Log.d("ShowAnimSprite", "Unity view parent=" + (parent != null ? parent.getClass().getName() : "null"));
                        // SurfaceView：置顶显示并使用半透明格式
                        if (v instanceof SurfaceView) {
                            SurfaceView sv = (SurfaceView) v;
                            // setZOrderOnTop places the surface above its window, and the
                            // TRANSLUCENT format gives the surface an alpha channel, so
                            // transparent pixels show through.
                            sv.setZOrderOnTop(true);
                            sv.getHolder().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.d("ShowAnimSprite", "UI setup fail: " + t.getMessage());
                }
            });
        } else {
            // 不再创建新实例，以避免不必要的黑屏；若确实没有现有实例则给出提示
            Log.d("ShowAnimSprite", "UnityPlayer: no reusable instance found, skip showExitDialog");
            // Without a reusable player, neither the service nor the background move is started.
            return;
        }
        
        // 同步 requestedFloatSize 到服务并启动前台服务
        FloatingService.requestedFloatSize = size;
        Intent floatingIntent = new Intent(activity, FloatingService.class);
        floatingIntent.putExtra("floatSize", size);
        // From API 26 a background start needs startForegroundService, and the started service
        // must call startForeground soon after or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(floatingIntent);
        } else {
            activity.startService(floatingIntent);
        }
        Log.d("ShowAnimSprite", "FloatingService start requested");
        // 等待悬浮窗真正创建后再退后台，避免黑屏
        new Thread(() -> {
            int waited = 0;
            try {
                // Polls every 100 ms with a limit of 3000 ms. If overlayActive never turns true,
                // the loop runs 30 times, waited ends at 3000, and the task still moves to the
                // background. An interrupt ends the wait early with the partial count.
                while (!FloatingService.overlayActive && waited < 3000) {
                    Thread.sleep(100);
                    waited += 100;
                }
            } catch (InterruptedException e) {
                Log.d("ShowAnimSprite", "Overlay wait interrupted: " + e.getMessage());
            }
            
            // 然后最小化Activity
            final int overlayWaitMs = waited;
            activity.runOnUiThread(() -> {
                try {
                    Log.d("ShowAnimSprite", "OverlayActive=" + FloatingService.overlayActive + ", waited=" + overlayWaitMs + "ms");
                    // Passing true moves the whole task back even when this activity is not the
                    // task root.
                    activity.moveTaskToBack(true);
                    Log.d("ShowAnimSprite", "moveTaskToBack(true) invoked");
                } catch (Throwable t) {
                    Log.d("ShowAnimSprite", "moveTaskToBack fail: " + t.getMessage());
                    // 失败时再尝试一次
                    try { activity.moveTaskToBack(true); } catch (Throwable ignore) {}
                }
            });
        }).start();

        // 仅记录悬浮窗已开启，不向 Unity 发送消息
        try {
            Log.d("ShowAnimSprite", "Notifying Unity of overlay open");
        } catch (Throwable t) {
            Log.d("ShowAnimSprite", "UnitySendMessage failed: " + t.getMessage());
        }
    }

    /**
     * 从小窗退出：在同一Activity内还原UnityPlayer到全屏或销毁悬浮窗，避免黑屏
     */
    public static void returnToUnity(Activity activity) {
        // A null activity returns at once, before any UI-thread work is posted.
        if (activity == null) return;

        Log.d("ShowAnimSprite", "returnToUnity called");

        // Every step below runs on the UI thread and sits in its own try, so one failing step does
        // not stop the steps after it.
        activity.runOnUiThread(() -> {
            try {
                Log.d("ShowAnimSprite", "returnToUnity ui-thread begin");
                
                // 在恢复 Unity 之前，优先将悬浮窗放大为全屏
                try {
                    // The overlay is enlarged before the player is detached from it.
                    FloatingService.restoreOverlayToFullScreen();
                    Log.d("ShowAnimSprite", "returnToUnity restoreOverlayToFullScreen done");
                } catch (Throwable t) {
                    Log.d("ShowAnimSprite", "returnToUnity restoreOverlayToFullScreen fail: " + t.getMessage());
                }

                // 优先复用现有的 UnityPlayer，避免重建导致的黑屏
                UnityPlayer player = null;
                // Prefers the player that showExitDialog stored. Reflection on the activity is
                // only the fallback when that field is null.
                try { player = FloatingService.mUnityPlayer; } catch (Throwable ignore) {}
                if (player == null) {
                    player = tryGetUnityPlayerFromActivity(activity);
                }
                if (player == null) {
                    // With no player to reattach, the service is still stopped so that no overlay
                    // is left running.
                    Log.d("ShowAnimSprite", "returnToUnity: no reusable UnityPlayer found; stop service only");
                    try { activity.stopService(new Intent(activity, FloatingService.class)); } catch (Throwable t) {}
                    return;
                }
                
                // 在重新设置 ContentView 前，确保触摸监听已被移除，避免拦截按键事件
                try {
                    View playerView = player.getView();
                    if (playerView != null) playerView.setOnTouchListener(null);
                } catch (Throwable ignore) {}

                // 诊断日志
                try {
                    View playerView = player.getView();
                    Log.d("ShowAnimSprite", "returnToUnity player=" + player + ", view=" + (playerView == null ? "null" : playerView.getClass().getName()) + ", parent=" + (playerView != null && playerView.getParent() != null ? playerView.getParent().getClass().getName() : "null"));
                } catch (Throwable ignore) {}

                // 暂停再挂回
                try {
                    // The player is paused and told it lost focus before its view changes windows.
                    // It is resumed only after setContentView succeeds or fails.
                    player.pause();
                    player.windowFocusChanged(false);
                } catch (Throwable ignore) {}
                Log.d("ShowAnimSprite", "returnToUnity paused");

                // 从 WindowManager 移除 Unity 视图
                try { 
                    // The view leaves the overlay window first, so it can then be added to the
                    // activity's window.
                    FloatingService.detachUnityViewFromWindowManager(activity);
                } catch (Throwable ignore) {}
                Log.d("ShowAnimSprite", "returnToUnity detached from WindowManager");

                // 若当前父容器为 ViewGroup，先从父容器移除再挂到 Activity（避免 ViewParent 未清理）
                try {
                    View v = player.getView();
                    // A view that still has a parent cannot be added to another container, so
                    // setContentView would throw. Removing it here prevents that.
                    if (v != null && v.getParent() instanceof ViewGroup) {
                        ((ViewGroup) v.getParent()).removeView(v);
                    }
                } catch (Throwable ignore) {}
                Log.d("ShowAnimSprite", "returnToUnity removed from parent ViewGroup(if any)");

                try {
                    // 重置透明度并重新挂回 Activity
                    player.setAlpha(1.0f);
                } catch (Throwable t) { }
                try {
                    // The player itself becomes the activity's content, and requestFocus lets it
                    // receive key input again.
                    activity.setContentView(player);
                    player.requestFocus();
                } catch (Throwable t) {
                    Log.d("ShowAnimSprite", "setContentView reuse player fail: " + t.getMessage());
                }
                Log.d("ShowAnimSprite", "returnToUnity setContentView done");

                // 恢复渲染与焦点
                try {
                    player.resume();
                    player.windowFocusChanged(true);
                } catch (Throwable ignore) {}
                Log.d("ShowAnimSprite", "returnToUnity resumed");

                // 关闭悬浮窗服务
                try { 
                    // Stopping the service comes last, after the player is back in the activity.
                    activity.stopService(new Intent(activity, FloatingService.class));
                } catch (Throwable t) { 
                    Log.d("ShowAnimSprite", "stopService fail: " + t.getMessage());
                }
                Log.d("ShowAnimSprite", "returnToUnity stopService requested");
                Log.d("ShowAnimSprite", "returnToUnity reuse UnityPlayer success");
                // 不显式通知 Unity
            } catch (Throwable t) {
                Log.d("ShowAnimSprite", "returnToUnity fatal: " + t.getMessage());
            }
        });
    }

    /**
     * Same hierarchy walk as in showExitDialog. It returns at the first class that declares
     * mUnityPlayer, giving null when the value is not a UnityPlayer, and returns null once the
     * walk passes Object.
     */
    private static UnityPlayer tryGetUnityPlayerFromActivity(Activity activity) {
        if (activity == null) return null;
        try {
            Class<?> cls = activity.getClass();
            while (cls != null) {
                try {
                    Field f = cls.getDeclaredField("mUnityPlayer");
                    f.setAccessible(true);
                    Object obj = f.get(activity);
                    return (obj instanceof UnityPlayer) ? (UnityPlayer) obj : null;
                } catch (NoSuchFieldException e) {
                    cls = cls.getSuperclass();
                }
            }
        } catch (Throwable ignore) {}
        // Reached when no class in the hierarchy declares the field, or when reflection throws
        // something other than NoSuchFieldException.
        return null;
    }
}
