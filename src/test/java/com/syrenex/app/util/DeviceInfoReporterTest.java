/*
 * Robolectric tests of DeviceInfoReporter's result codes and logged report, and of OaidPemLoader's
 * callbacks. report puts the given value into ANDROID_ID and runs collectDeviceIds. Each callback
 * code is recorded, and the test parses the last message logged under tag "tag" that starts with
 * the device info prefix. The asserts then check the OAID, the screen size and the local string
 * kept in NativeConfigStore.
 */
package com.syrenex.app.util;

import static com.syrenex.app.AppTestSupport.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoReporterTest {

    /**
     * Codes from every report call in one test, in call order.
     */
    private final List<Integer> codes = new ArrayList<>();

    private JSONObject report(String androidId) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The value stored as ANDROID_ID is what the assertions expect back as the OAID, so the
        // test controls the OAID through it.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        new DeviceInfoReporter(activity, (code, deviceStr) -> codes.add(code)).collectDeviceIds();
        idle();
        String last = null;
        // Keeps the newest matching message, so when a test reports twice, the second report is
        // the one parsed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tag")) {
            last = item.msg.startsWith("device info:") ? item.msg.substring("device info:".length()) : last;
        }
        return new JSONObject(last);
    }

    @Test
    public void supportedOaidIsReportedWithIdsAndAPersistedLocalString() throws Exception {
        JSONObject json = report("a1b2c3d4e5f6");

        // A usable ID calls back once with code 1. The report then carries the OAID, a two-element
        // ScreenSize and a 32-character local string equal to the one NativeConfigStore now holds.
        assertEquals(List.of(1), codes);
        assertEquals("a1b2c3d4e5f6", json.getJSONObject("OAIDInfo").getString("OAID"));
        assertEquals(2, json.getJSONArray("ScreenSize").length());
        assertTrue(json.getJSONArray("ScreenSize").getInt(0) > 0);
        assertEquals(32, json.getString("AndroidLocalStr").length());
        assertEquals(json.getString("AndroidLocalStr"), NativeConfigStore.getLocalStr());

        // Advancing the looper four seconds runs any pending timeout, which must not add a second
        // code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("the timeout after a result reports nothing more", List.of(1), codes);
    }

    @Test
    public void zeroOaidAndMissingOaidAreReportedWithoutIds() throws Exception {
        // An all-zero ID reports code -5 and a missing one -1. Neither report includes OAIDInfo,
        // and no local string is kept.
        assertFalse(report("0000000000000000").has("OAIDInfo"));
        assertFalse(report(null).has("OAIDInfo"));
        assertEquals(List.of(-5, -1), codes);
        assertEquals("", NativeConfigStore.getLocalStr());
    }

    @Test
    public void missingCertificateIsReportedAsFailedThenReady() {
        List<String> calls = new ArrayList<>();
        // With a null first argument the loader reports FLAG_FAILED with an empty pem and then
        // still calls onPemReady, so ready follows failure too.
        new OaidPemLoader(null, new OaidPemLoader.PemListener() {
            @Override
            public void onPemLoaded(int flag, String pem) {
                calls.add(flag + ":" + pem);
            }

            @Override
            public void onPemReady() {
                calls.add("ready");
            }
        }).loadPem();
        assertEquals(List.of(OaidPemLoader.FLAG_FAILED + ":", "ready"), calls);
    }
}
