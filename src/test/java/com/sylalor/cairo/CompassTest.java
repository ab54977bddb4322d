/*
 * Tests the Compass plugin through Host on devices with chosen sensors. start replies with the
 * declination for a place, and readings injected by Host.sense come back as events on the
 * addListener callback. Headings come from the rotation vector when one exists, or else from
 * accelerometer and magnetometer together, and they are smoothed and limited to one every 50 ms.
 * The sensor listener follows stop and the activity's pause and resume.
 */
package com.sylalor.cairo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {
    private static final int ROT = Sensor.TYPE_ROTATION_VECTOR, ACC = Sensor.TYPE_ACCELEROMETER, MAG = Sensor.TYPE_MAGNETIC_FIELD;

    /** A rotation-vector reading of a phone lying flat, its top turned to that azimuth. */
    private static float[] flat(double azimuth) {
        // The quaternion of a turn by −azimuth about z; for 90, half is −π/4, giving z ≈ −0.7071
        // and w ≈ 0.7071.
        double half = Math.toRadians(-azimuth) / 2;
        return new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)};
    }

    private static List<JSONObject> headings(Host host, int from) {
        List<JSONObject> out = new ArrayList<>();
        // Events reach the page as messages naming the addListener call they answer; only those
        // from index from on are read.
        for (JSONObject m : host.messages(from)) if ("addListener".equals(m.optString("methodName"))) out.add(m.optJSONObject("data"));
        return out;
    }

    private static Host started(String options, int... sensors) {
        Host host = new Host(sensors);
        // The listener is added before start, so readings just after start already have somewhere
        // to go.
        host.call("Compass", "addListener", "{\"eventName\":\"heading\"}");
        host.call("Compass", "start", options);
        return host;
    }

    @Test
    public void startRepliesTheDeclinationOfThePlaceOrZero() throws Exception {
        Host host = new Host(ROT);
        // Without lat and lng the declination is exactly 0.
        assertEquals(0, host.call("Compass", "start", "{}").getJSONObject("data").getDouble("declination"), 0);
        SystemClock.setCurrentTimeMillis(1_797_336_000_000L); // 2026-12-15
        JSONObject d = host.call("Compass", "start", "{\"lat\":30.04,\"lng\":31.24}").getJSONObject("data");
        // The expected value is computed from the same clock reading, and needing it above 1
        // degree keeps a zero reply from passing.
        float expected = new GeomagneticField(30.04f, 31.24f, 0f, SystemClock.uptimeMillis()).getDeclination();
        assertEquals(expected, d.getDouble("declination"), 0.05);
        assertTrue(Math.abs(expected) > 1);
    }

    @Test
    public void startRejectsOnADeviceWithoutACompass() throws Exception {
        JSONObject r = new Host(ACC).call("Compass", "start", "{}");
        assertFalse(r.getBoolean("success"));
        assertEquals("no compass", r.getJSONObject("error").getString("message"));
    }

    @Test
    public void rotationVectorReadingsGiveTrueNorthHeadingsWithTheMagnetometersAccuracy() throws Exception {
        Host host = new Host(ROT, MAG);
        host.call("Compass", "addListener", "{\"eventName\":\"heading\"}");
        double declination = host.call("Compass", "start", "{\"lat\":30.04,\"lng\":31.24}")
                .getJSONObject("data").getDouble("declination");
        assertTrue(declination != 0);
        int from = host.scripts.size();
        // The heading carries the magnetometer's LOW accuracy, not the 3 sent with the rotation
        // vector.
        host.sense(MAG, new float[] {20, 0, -40}, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        host.sense(ROT, flat(90), 3);
        List<JSONObject> h = headings(host, from);
        assertEquals(1, h.size());
        assertEquals(90 + declination, h.get(0).getDouble("heading"), 0.01);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_LOW, h.get(0).getInt("accuracy"));
    }

    @Test
    public void withoutARotationVectorTheAccelerometerAndMagnetometerGiveTheHeading() throws Exception {
        Host host = started("{}", ACC, MAG);
        int from = host.scripts.size();
        // A magnetometer reading before any accelerometer reading yields nothing.
        host.sense(MAG, new float[] {0, 20, -40}, 3);
        assertEquals(0, headings(host, from).size());
        host.sense(ACC, new float[] {0, 0, 9.81f}, 3);
        host.sense(MAG, new float[] {20, 0, -40}, 2);
        List<JSONObject> h = headings(host, from);
        assertEquals(1, h.size());
        // Gravity along +z means the phone lies flat. With field (20, 0, −40), east M × A is (0,
        // −196.2, 0) and north A × E is (1, 0, 0). The azimuth is atan2(−1, 0) = −90°, reported as
        // 270.
        assertEquals(270, h.get(0).getDouble("heading"), 0.01);
        assertEquals(2, h.get(0).getInt("accuracy"));
    }

    @Test
    public void headingsAreSmoothedAcrossNorthAndComeAtMostEvery50Ms() throws Exception {
        Host host = started("{}", ROT);
        int from = host.scripts.size();
        host.sense(ROT, flat(350), 3);
        host.pass(20);
        host.sense(ROT, flat(10), 3);
        // The reading 20 ms after the first is dropped, while the one 50 ms after it gets through.
        assertEquals(1, headings(host, from).size());
        host.pass(30);
        host.sense(ROT, flat(10), 3);
        List<JSONObject> h = headings(host, from);
        assertEquals(2, h.size());
        double last = h.get(1).getDouble("heading");
        // Smoothing 350 and 10 the short way keeps the result near north instead of near 180.
        assertTrue(String.valueOf(last), last > 355 || last < 5);
        assertTrue(last >= 0 && last < 360);
    }

    @Test
    public void stopEndsTheReadingsAndPauseAndResumeFollowTheActivity() throws Exception {
        Host host = started("{}", ROT);
        SensorManager sm = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        CompassPlugin plugin = (CompassPlugin) host.bridge.getPlugin("Compass").getInstance();
        host.activity("pause");
        assertFalse(shadowOf(sm).hasListener(plugin));
        host.activity("resume");
        assertTrue(shadowOf(sm).hasListener(plugin));
        assertTrue(host.call("Compass", "stop", "{}").getBoolean("success"));
        int from = host.scripts.size();
        host.sense(ROT, flat(90), 3);
        assertEquals(0, headings(host, from).size());
        host.activity("pause");
        host.activity("resume");
        // After stop, pause and resume no longer register the listener.
        assertFalse(shadowOf(sm).hasListener(plugin));
    }
}
