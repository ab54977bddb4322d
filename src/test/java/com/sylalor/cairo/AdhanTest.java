package com.sylalor.cairo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    private static final String RAW = "android.resource://com.sylalor.cairo/";
    private Host host;
    private long now;

    @Before
    public void start() {
        Host.media(RAW + R.raw.adhan_qatami, 3000);
        Host.media(RAW + R.raw.adhan_tarouti, 4000);
        host = new Host();
        now = SystemClock.uptimeMillis(); // the app's clock under Robolectric
    }

    private String item(long at, String title, String voice) {
        return "{\"at\":" + at + ",\"title\":\"" + title + "\",\"body\":\"" + title + " body\",\"voice\":\"" + voice + "\"}";
    }

    private JSONObject schedule(String... items) {
        return host.call("Adhan", "schedule", "{\"items\":[" + String.join(",", items) + "]}");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private ShadowMediaPlayer player() {
        return host.players.get(host.players.size() - 1);
    }

    @Test
    public void scheduleReplacesTheListAndSetsOneAlarmClockForTheNearest() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        schedule(item(now + 500_000, "old", "qatami"));
        JSONObject r = schedule(item(now - 1000, "past", "qatami"), item(now + 90_000, "later", "qatami"),
                item(now + 60_000, "soon", "tone"));
        assertTrue(r.getBoolean("success"));
        assertEquals(3, r.getJSONObject("data").getInt("count"));
        assertEquals(now + 60_000, r.getJSONObject("data").getLong("next"));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(now + 60_000, set.get(0).getTriggerAtMs());
        assertNotNull(set.get(0).getAlarmClockInfo());
        assertFalse(Adhan.items(host.app).toString().contains("old"));
    }

    @Test
    public void withoutExactAlarmsTheAlarmIsInexact() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        schedule(item(now + 60_000, "soon", "qatami"));
        ShadowAlarmManager.ScheduledAlarm a = alarms().peekNextScheduledAlarm();
        assertNull(a.getAlarmClockInfo());
        assertTrue(a.isAllowWhileIdle());
    }

    @Test
    public void anItemWithoutANumericTimeRejectsAndStoresNothing() throws Exception {
        schedule(item(now + 60_000, "kept", "qatami"));
        JSONObject r = host.call("Adhan", "schedule", "{\"items\":[" + item(now + 90_000, "ok", "qatami")
                + ",{\"at\":\"soon\",\"title\":\"bad\"}]}");
        assertFalse(r.getBoolean("success"));
        assertEquals("bad items", r.getJSONObject("error").getString("message"));
        assertTrue(Adhan.items(host.app).toString().contains("kept"));
        assertEquals(1, Adhan.items(host.app).length());
    }

    @Test
    public void theAlarmFiringPlaysTheItemAndSetsTheNext() throws Exception {
        schedule(item(now + 60_000, "Fajr", "tarouti"), item(now + 120_000, "Dhuhr", "qatami"));
        host.pass(60_500);
        AdhanService s = host.service(AdhanService.class);
        assertNotNull(s);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Fajr", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("إيقاف الأذان", n.actions[0].title.toString());
        assertEquals(RAW + R.raw.adhan_tarouti, player().getSourceUri().toString());
        assertTrue(player().isReallyPlaying());
        assertEquals(AudioAttributes.USAGE_ALARM, player().getAudioAttributes().getUsage());
        AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(am).getLastAudioFocusRequest().durationHint);
        assertEquals(now + 120_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(1, Adhan.items(host.app).length());
    }

    @Test
    public void playingToTheEndLeavesADismissibleCopy() {
        schedule(item(now + 60_000, "Fajr", "qatami"));
        host.pass(60_000 + 3_500);
        assertNull(host.service(AdhanService.class));
        Notification copy = notification(AdhanService.ID + 1);
        assertEquals("Fajr", copy.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, copy.flags & Notification.FLAG_ONGOING_EVENT);
        assertNull(notification(AdhanService.ID));
    }

    @Test
    public void theStopActionEndsItWithoutACopy() {
        schedule(item(now + 60_000, "Fajr", "qatami"));
        host.pass(60_500);
        host.tap(AdhanService.ID, 0);
        assertNull(host.service(AdhanService.class));
        assertFalse(player().isReallyPlaying());
        assertNull(notification(AdhanService.ID));
        assertNull(notification(AdhanService.ID + 1));
    }

    @Test
    public void aVolumeKeyStopsItAndPutsTheVolumeBack() {
        AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        schedule(item(now + 60_000, "Fajr", "qatami"));
        host.pass(60_500);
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
        assertEquals("Dhuhr", notification(7010).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void anAlarmLateByMoreThanTenMinutesOrTwicePlaysNothing() throws Exception {
        schedule(item(now + 60_000, "Fajr", "qatami"), item(now + 30 * 60_000, "Dhuhr", "qatami"));
        ShadowAlarmManager.ScheduledAlarm fajr = alarms().getNextScheduledAlarm();
        SystemClock.setCurrentTimeMillis(now + 60_000 + 10 * 60_000 + 1000);
        fajr.operation.send();
        host.run();
        assertNull(host.service(AdhanService.class));
        assertEquals(now + 30 * 60_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());

        ShadowAlarmManager.ScheduledAlarm dhuhr = alarms().peekNextScheduledAlarm();
        host.pass(now + 30 * 60_000 - SystemClock.uptimeMillis() + 500);
        assertNotNull(host.service(AdhanService.class));
        host.pass(5000);
        dhuhr.operation.send();
        host.run();
        assertNull(host.service(AdhanService.class));
        assertEquals(0, Adhan.items(host.app).length());
    }

    @Test
    public void anyOtherBroadcastOnlySetsTheAlarmAgain() {
        Adhan.save(host.app, new JSONArray().put(new JSONObject(java.util.Map.of("at", now + 60_000))));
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
        assertFalse(player().isReallyPlaying());
    }

    @Test
    public void testPlaysAtOnceLeavingTheListAndTheAlarm() throws Exception {
        schedule(item(now + 60_000, "Fajr", "qatami"));
        String stored = Adhan.items(host.app).toString();
        assertTrue(host.call("Adhan", "test", "{\"voice\":\"tarouti\"}").getBoolean("success"));
        AdhanService s = host.service(AdhanService.class);
        assertEquals("تجربة الأذان", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(RAW + R.raw.adhan_tarouti, player().getSourceUri().toString());
        assertEquals(stored, Adhan.items(host.app).toString());
        assertEquals(now + 60_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void statusReportsWhatTheDeviceSays() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        schedule(item(now + 60_000, "Fajr", "qatami"));
        JSONObject d = host.call("Adhan", "status", "{}").getJSONObject("data");
        assertTrue(d.getBoolean("battery"));
        assertTrue(d.getBoolean("exact"));
        assertEquals("robolectric", d.getString("maker"));
        assertEquals(now + 60_000, d.getLong("next"));
    }

    @Test
    public void fixBatteryOpensTheRequestOrTheDetailsScreenAndOpenAppSettingsTheDetails() throws Exception {
        assertTrue(host.call("Adhan", "fixBattery", "{}").getBoolean("success"));
        Intent i = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:com.sylalor.cairo", i.getDataString());

        assertTrue(host.call("Adhan", "openAppSettings", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        // A device without the request screen: only the details screen resolves.
        shadowOf(host.app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.sylalor.cairo"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Details";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(details, info);
        assertTrue(host.call("Adhan", "fixBattery", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void nextPruneAndTakeKeepTheirBoundaries() throws Exception {
        JSONArray arr = new JSONArray();
        for (long at : new long[] {now - 60_001, now - 60_000, now - 59_999, now, now + 5000, now + 5000, now + 9000}) {
            arr.put(new JSONObject().put("at", at).put("title", "t" + arr.length()));
        }
        arr.put("not an object");
        Adhan.save(host.app, arr);
        // prune keeps what is strictly later than the cutoff and drops non-objects.
        assertEquals(5, Adhan.prune(host.app, now - 60_000).length());
        // next: the minute of grace stays stored, only strictly future items count, the first of equals wins.
        Adhan.save(host.app, arr);
        assertEquals("t4", Adhan.next(host.app).getString("title"));
        assertEquals(5, Adhan.items(host.app).length());
        // take: one second either side, first match only; older than a minute is dropped.
        assertNull(Adhan.take(host.app, now + 3000));
        assertEquals("t4", Adhan.take(host.app, now + 5999).getString("title"));
        assertEquals("t5", Adhan.take(host.app, now + 4001).getString("title"));
        JSONArray left = Adhan.items(host.app);
        assertEquals(3, left.length());
        assertEquals("t2", left.getJSONObject(0).getString("title"));
    }
}
