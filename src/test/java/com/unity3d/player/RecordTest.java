/*
 * Tests RecordActivity, which passes Unity's conversion events to an attribution SDK and reports
 * that SDK's lifecycle back to Unity as OnBDConvertLifecycleCallback messages. Before each test
 * the private static sInited flag is reset through reflection, so initialisation can run again in
 * a JVM where another test already did it. What the SDK received is read back from INFO entries
 * under the BDConvert log tag, each written as the event name, a space and the params JSON;
 * reportedNames and reportedParams split that text.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Job 10: conversion events through RecordActivity to the attribution SDK, and its callbacks to Unity. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private UnityPlayerActivity activity;

    @Before
    public void startUnityUninitialised() throws Exception {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Field inited = RecordActivity.class.getDeclaredField("sInited");
        inited.setAccessible(true);
        ((AtomicBoolean) inited.get(null)).set(false);
    }

    @Test
    public void initRecordInitialisesOnceAndTellsUnity() {
        RecordActivity.initRecord(activity, true);
        // The second init does nothing, so Unity sees one init-success message.
        RecordActivity.initRecord(activity, true);
        assertEquals(Collections.singletonList("{\"event_name\":\"bd_convert_init_success\",\"params\":{}}"),
                Unity.sent("OnBDConvertLifecycleCallback"));
    }

    @Test
    public void recordEventIsSanitizedReportedAndAnsweredToUnity() throws Exception {
        // Name cleaning is traced by this case: "  Level-Up!! " is trimmed, lowercased, and
        // non-letter runs become one underscore with trailing ones dropped, giving "level_up".
        RecordActivity.sendRecordEvent(activity, "  Level-Up!! ",
                "{\"User Id\":\" \",\"ok\":true,\"no\":false,\"n\":3,\"big\":12345678901,\"f\":1.5,"
                        + "\"o\":{\"a\":1},\"list\":[1,2],\"nil\":null,\" !! \":\"dropped\",\"s\":\" x \"}");
        assertEquals(Collections.singletonList("level_up"), reportedNames());
        JSONObject params = reportedParams(0);
        // Key "User Id" becomes user_id, and its blank value becomes be_null.
        assertEquals("be_null", params.get("user_id"));
        // Booleans become 1 and 0, numbers keep their type, nested objects and arrays become JSON
        // text, null becomes be_null, and " x " is trimmed.
        assertEquals(Arrays.asList(1, 0, 3, 12345678901L, 1.5, "{\"a\":1}", "[1,2]", "be_null", "x"),
                Arrays.asList(params.get("ok"), params.get("no"), params.get("n"), params.get("big"), params.get("f"),
                        params.get("o"), params.get("list"), params.get("nil"), params.get("s")));
        // Eleven keys go in; " !! " cleans to nothing and is dropped, leaving 10.
        assertEquals(10, params.length());

        List<String> toUnity = Unity.sent("OnBDConvertLifecycleCallback");
        // No initRecord call is made, yet init-success comes first, so sendRecordEvent initialises
        // when needed before sending.
        assertEquals("bd_convert_init_success", new JSONObject(toUnity.get(0)).getString("event_name"));
        JSONObject sent = new JSONObject(toUnity.get(1));
        assertEquals("bd_convert_event_send_success", sent.getString("event_name"));
        assertEquals("level_up", sent.getJSONObject("params").getString("event_name"));
    }

    @Test
    public void aSendThatFailsOfflineIsToldToUnityWithoutReportingAnotherEvent() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the send fails; the event is still logged once, and Unity gets
        // init and then failure.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RecordActivity.sendRecordEvent(activity, "pet_fed");
        assertEquals(Collections.singletonList("pet_fed"), reportedNames());
        List<String> toUnity = Unity.sent("OnBDConvertLifecycleCallback");
        assertEquals(2, toUnity.size());
        assertEquals("bd_convert_event_send_failure", new JSONObject(toUnity.get(1)).getString("event_name"));
    }

    @Test
    public void reservedAndEmptyNamesAreDroppedAndNonObjectParamsKeptAsRaw() throws Exception {
        // Launch and terminate are dropped as reserved despite case and padding; "!!!" and " "
        // clean to empty; a null activity drops "lost"; "a__b" collapses to a_b.
        RecordActivity.sendRecordEvent(activity, "Launch");
        RecordActivity.sendRecordEvent(activity, " terminate ", "{}");
        RecordActivity.sendRecordEvent(activity, "!!!", new JSONObject());
        RecordActivity.sendRecordEvent(activity, " ");
        RecordActivity.sendRecordEvent(activity, "a__b", "[1,2]");
        RecordActivity.sendRecordEvent(activity, "obj", new JSONObject().put("Key", 2.5f));
        RecordActivity.sendRecordEvent(null, "lost");
        assertEquals(Arrays.asList("a_b", "obj"), reportedNames());
        // Params that are not a JSON object are kept whole under raw.
        assertEquals("[1,2]", reportedParams(0).getString("raw"));
        // The float 2.5f comes back as the double 2.5 under the lowercased key.
        assertEquals(2.5, reportedParams(1).getDouble("key"), 0);
    }

    @Test
    public void registerAndPurchaseEventsAreHandedOnUnchanged() throws Exception {
        RecordActivity.sendRegisterEvent(activity, "WeChat", true);
        RecordActivity.sendPurchaseEvent(activity, "o-1", "Pet Food", "p-1", 600, "CNY", "alipay", true, 0);
        RecordActivity.sendPurchaseEvent(activity, "o-2", "Pet Food", "p-1", 600, "CNY", "wechat", false, 7, "cancelled");
        RecordActivity.sendPurchaseEvent(null, "o-3", "Pet Food", "p-1", 600, "CNY", "wechat", true, 0);
        // Three names from four calls: the purchase with a null activity is dropped.
        assertEquals(Arrays.asList("register", "purchase", "purchase"), reportedNames());
        // Register and purchase arguments pass unchanged, e.g. "WeChat" keeps its capitals and the
        // failed purchase keeps error code 7.
        assertEquals("WeChat", reportedParams(0).getString("type"));
        assertEquals("Pet Food", reportedParams(1).getString("product_name"));
        assertEquals(Arrays.asList("o-2", 7), Arrays.asList(reportedParams(2).get("order_id"), reportedParams(2).get("error_code")));
    }

    /** The conversion SDK stand-in logs each event it got as "name {params}". */
    private static List<String> reportedNames() {
        List<String> names = new ArrayList<>();
        for (ShadowLog.LogItem item : reported()) {
            // The name is the text before the first space.
            names.add(item.msg.substring(0, item.msg.indexOf(' ')));
        }
        return names;
    }

    private static JSONObject reportedParams(int index) throws Exception {
        String msg = reported().get(index).msg;
        // The params are everything after that first space, parsed as JSON.
        return new JSONObject(msg.substring(msg.indexOf(' ') + 1));
    }

    private static List<ShadowLog.LogItem> reported() {
        List<ShadowLog.LogItem> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BDConvert")) {
            // Only INFO entries count as reported events; other levels under the tag are skipped.
            if (item.type == android.util.Log.INFO) {
                events.add(item);
            }
        }
        return events;
    }
}
