/*
 * Exercises the Adhan plugin and AdhanService end to end through Host. Tests post bridge calls
 * that store a list of timed items, then advance the clock, send alarm intents by hand, tap
 * notification actions or move the alarm volume. They check the stored list, the one pending
 * alarm, the notifications and the media player shadows. start() registers decoder lengths before
 * the Host builds the app, so a qatami call ends by itself after 3000 ms and a tarouti call after
 * 4000 ms.
 */
package com.sylalor.cairo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    /**
     * With a raw resource id appended, this gives both the key Host.media registers and the source
     * URI the tests compare with what the player was handed.
     */
    private static final String RAW = "android.resource://com.sylalor.cairo/";
    private Host host;
    private long now;

    @Before
    public void start() {
        // Must come before the Host exists, since a player made earlier would find no length.
        Host.media(RAW + R.raw.adhan_qatami, 3000);
        Host.media(RAW + R.raw.adhan_tarouti, 4000);
        host = new Host();
        // Every at below is an absolute reading of this clock, so the offsets are milliseconds
        // from the test's start.
        now = SystemClock.uptimeMillis(); // the app's clock under Robolectric
    }

    /**
     * Built by concatenation with no escaping, so titles and voices must not contain quotes; at
     * goes in as a bare number, which the plugin needs in order to accept the item.
     */
    private static String item(long at, String title, String voice) {
        return "{\"at\":" + at + ",\"title\":\"" + title + "\",\"body\":\"b\",\"voice\":\"" + voice + "\"}";
    }

    /**
     * Returns the whole first reply, so callers read either its data or its error object.
     */
    private JSONObject schedule(String... items) {
        return host.call("Adhan", "schedule", "{\"items\":[" + String.join(",", items) + "]}");
    }

    /**
     * Host turned auto-scheduling on, so an alarm here also fires once the main looper's clock
     * reaches its trigger time.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void scheduleReplacesTheListAndSetsOneAlarmForTheNearest() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule(item(now + 500_000, "old", "qatami"));
        JSONObject d = schedule(item(now - 1000, "past", "qatami"), item(now + 90_000, "b", "qatami"),
                item(now + 60_000, "a", "tone")).getJSONObject("data");
        assertEquals(3, d.getInt("count"));
        assertEquals(now + 60_000, d.getLong("next"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(now + 60_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertNotNull(alarms().peekNextScheduledAlarm().getAlarmClockInfo());
        assertFalse(Adhan.items(host.app).toString().contains("old"));

        // Without exact-alarm permission the alarm carries no alarm-clock info and is set to fire
        // while idle instead.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        schedule(item(now + 60_000, "a", "qatami"));
        assertNull(alarms().peekNextScheduledAlarm().getAlarmClockInfo());
        assertTrue(alarms().peekNextScheduledAlarm().isAllowWhileIdle());
    }

    @Test
    public void anItemWithoutANumericTimeRejectsAndStoresNothing() throws Exception {
        schedule(item(now + 60_000, "kept", "qatami"));
        JSONObject r = schedule(item(now + 90_000, "ok", "qatami"), "{\"at\":\"soon\"}");
        assertEquals("bad items", r.getJSONObject("error").getString("message"));
        assertEquals("kept", Adhan.items(host.app).getJSONObject(0).getString("title"));
        assertEquals(1, Adhan.items(host.app).length());
    }

    @Test
    public void theAlarmFiringSetsTheNextAndPlaysTheItemInTheForeground() throws Exception {
        schedule(item(now + 60_000, "Fajr", "tarouti"), item(now + 120_000, "Dhuhr", "qatami"));
        // 60_500 ms lands 500 ms after Fajr's alarm, well inside tarouti's 4000 ms, so the call is
        // still playing when the checks run.
        host.pass(60_500);
        Notification n = shadowOf(host.service(AdhanService.class)).getLastForegroundNotification();
        assertEquals("Fajr", title(n));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("إيقاف الأذان", n.actions[0].title.toString());
        assertEquals(RAW + R.raw.adhan_tarouti, host.player().getSourceUri().toString());
        assertTrue(host.player().isReallyPlaying());
        assertEquals(AudioAttributes.USAGE_ALARM, host.player().getAudioAttributes().getUsage());
        AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(am).getLastAudioFocusRequest().durationHint);
        assertEquals(now + 120_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void endingByItselfLeavesADismissibleCopyAndTheStopActionNone() {
        schedule(item(now + 60_000, "Fajr", "qatami"), item(now + 120_000, "Dhuhr", "qatami"));
        // 63_500 ms is 3500 ms past the alarm and beyond qatami's 3000 ms, so the service has
        // stopped itself and the ongoing notification under ID has given way to a plain copy under
        // ID + 1.
        host.pass(63_500);
        assertNull(host.service(AdhanService.class));
        assertNull(host.notification(AdhanService.ID));
        Notification copy = host.notification(AdhanService.ID + 1);
        assertEquals("Fajr", title(copy));
        assertEquals(0, copy.flags & Notification.FLAG_ONGOING_EVENT);

        // This reaches 120_500 ms, 500 ms after Dhuhr, so Dhuhr is playing when its stop action is
        // tapped; the Fajr copy stays and no Dhuhr copy replaces it.
        host.pass(57_000);
        host.tap(AdhanService.ID, 0);
        assertNull(host.service(AdhanService.class));
        assertFalse(host.player().isReallyPlaying());
        assertEquals("Fajr", title(host.notification(AdhanService.ID + 1)));
    }

    @Test
    public void aVolumeKeyStopsItAndPutsTheVolumeBack() {
        AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        schedule(item(now + 60_000, "Fajr", "qatami"));
        host.pass(60_500);
        // A change of the alarm volume setting while a call plays ends it, and the level goes back
        // to the 5 it had before.
        host.alarmVolume(1);
        assertNull(host.service(AdhanService.class));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void theToneVoicePostsThePlainNotification() {
        schedule(item(now + 60_000, "Dhuhr", "tone"));
        host.pass(60_500);
        assertNull(host.service(AdhanService.class));
        assertTrue(host.players.isEmpty());
        // The tone voice starts no service and makes no player; its notification appears under
        // 7010.
        assertEquals("Dhuhr", title(host.notification(7010)));
    }

    @Test
    public void anAlarmLateByMoreThanTenMinutesOrDeliveredTwicePlaysNothing() throws Exception {
        // Fajr's alarm is sent by hand after the wall clock moves 11 minutes and 1 second past it,
        // beyond the ten allowed, so nothing plays, yet the alarm still moves on to Dhuhr.
        schedule(item(now + 60_000, "Fajr", "qatami"), item(now + 30 * 60_000, "Dhuhr", "qatami"));
        ShadowAlarmManager.ScheduledAlarm fajr = alarms().getNextScheduledAlarm();
        SystemClock.setCurrentTimeMillis(now + 11 * 60_000 + 1000);
        fajr.operation.send();
        host.run();
        assertNull(host.service(AdhanService.class));
        ShadowAlarmManager.ScheduledAlarm dhuhr = alarms().peekNextScheduledAlarm();
        assertEquals(now + 30 * 60_000, dhuhr.getTriggerAtMs());

        // The length comes from the current clock, so the pass ends 5000 ms after Dhuhr and its
        // own alarm makes the one player; sending that alarm again makes no second one.
        host.pass(now + 30 * 60_000 - SystemClock.uptimeMillis() + 5000);
        assertEquals(1, host.players.size());
        dhuhr.operation.send();
        host.run();
        assertEquals(1, host.players.size());
    }

    @Test
    public void anyOtherBroadcastOnlySetsTheAlarmAgain() throws Exception {
        // The stored item has only at; the boot broadcast sets the alarm from the stored list and
        // leaves the list whole.
        Adhan.save(host.app, new JSONArray().put(new JSONObject().put("at", now + 60_000)));
        host.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(now + 60_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertNull(host.service(AdhanService.class));
        assertEquals(1, Adhan.items(host.app).length());
    }

    @Test
    public void stopEndsThePlayingCallAndResolvesWhenNothingPlays() throws Exception {
        assertTrue(host.call("Adhan", "stop", "{}").getBoolean("success"));
        schedule(item(now + 60_000, "Fajr", "qatami"));
        host.pass(60_500);
        assertTrue(host.call("Adhan", "stop", "{}").getBoolean("success"));
        assertNull(host.service(AdhanService.class));
        assertFalse(host.player().isReallyPlaying());
    }

    @Test
    public void testPlaysAtOnceLeavingTheListAndTheAlarm() throws Exception {
        // test plays at once without touching the stored list or the alarm, and a second test call
        // stops the first player rather than playing beside it.
        schedule(item(now + 60_000, "Fajr", "qatami"));
        String stored = Adhan.items(host.app).toString();
        host.call("Adhan", "test", "{}");
        ShadowMediaPlayer first = host.player();
        assertTrue(host.call("Adhan", "test", "{\"voice\":\"tarouti\"}").getBoolean("success"));
        assertFalse(first.isReallyPlaying()); // the second start replaces the call still playing
        assertEquals("تجربة الأذان", title(shadowOf(host.service(AdhanService.class)).getLastForegroundNotification()));
        assertEquals(RAW + R.raw.adhan_tarouti, host.player().getSourceUri().toString());
        assertEquals(stored, Adhan.items(host.app).toString());
        assertEquals(now + 60_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void statusReportsWhatTheDeviceSays() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        schedule(item(now + 60_000, "Fajr", "qatami"));
        // The data is compared as one string, so the check also fixes the order of its keys.
        assertEquals("{\"battery\":true,\"exact\":true,\"maker\":\"robolectric\",\"next\":" + (now + 60_000) + "}",
                host.call("Adhan", "status", "{}").getJSONObject("data").toString());
    }

    @Test
    public void fixBatteryOpensTheRequestOrElseTheDetailsScreenAndOpenAppSettingsTheDetails() throws Exception {
        // Until checkActivities is turned on below, starting any activity succeeds here.
        Uri app = Uri.parse("package:com.sylalor.cairo");
        host.call("Adhan", "fixBattery", "{}");
        Intent i = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals(app, i.getData());
        host.call("Adhan", "openAppSettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        // A device without the request screen.
        shadowOf(host.app).checkActivities(true);
        ResolveInfo details = new ResolveInfo();
        details.activityInfo = new ActivityInfo();
        details.activityInfo.packageName = "com.android.settings";
        details.activityInfo.name = "Details";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app), details);
        // With checks on, only the details screen resolves, yet fixBattery still succeeds by
        // opening it.
        assertTrue(host.call("Adhan", "fixBattery", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void nextPruneAndTakeKeepTheirBoundaries() throws Exception {
        JSONArray arr = new JSONArray();
        // t0 to t6 sit at now − 60_001, − 60_000, − 59_999, now, + 5000, + 5000 and + 9000, and
        // index 7 holds a plain string; prune at now − 60_000 keeps t2 to t6.
        for (long at : new long[] {now - 60_001, now - 60_000, now - 59_999, now, now + 5000, now + 5000, now + 9000}) {
            arr.put(new JSONObject().put("at", at).put("title", "t" + arr.length()));
        }
        arr.put("not an object");
        Adhan.save(host.app, arr);
        // prune keeps what is strictly later than the cutoff and drops what is not an object.
        assertEquals(5, Adhan.prune(host.app, now - 60_000).length());
        // next keeps the minute of grace stored, takes only strictly future items, the first of equals.
        Adhan.save(host.app, arr);
        assertEquals("t4", Adhan.next(host.app).getString("title"));
        assertEquals(5, Adhan.items(host.app).length());
        // take matches within a second either side, the first only, and drops what is older than a minute.
        assertNull(Adhan.take(host.app, now + 3000));
        // now + 3000 is 2000 ms from t4, outside the one-second window, so the call above returns
        // null; now + 5999 is 999 ms from t4, and with t4 gone, now + 4001 is 999 ms from t5,
        // leaving t2, t3 and t6.
        assertEquals("t4", Adhan.take(host.app, now + 5999).getString("title"));
        assertEquals("t5", Adhan.take(host.app, now + 4001).getString("title"));
        assertEquals("t2", Adhan.items(host.app).getJSONObject(0).getString("title"));
        assertEquals(3, Adhan.items(host.app).length());
    }
}
