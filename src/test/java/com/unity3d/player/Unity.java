package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What Unity received: the stand-in UnityPlayer logs each message under the tag "Unity". */
public final class Unity {
    private Unity() {
    }

    /** The messages sent to a Unity method, in order. */
    public static List<String> sent(String method) {
        String marker = "." + method + ": ";
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            int at = item.msg.indexOf(marker);
            if (at >= 0) {
                out.add(item.msg.substring(at + marker.length()));
            }
        }
        return out;
    }

    /** Runs what is posted to the main thread and due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
