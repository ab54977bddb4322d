/*
 * Reads all input lines first and collects the sensor types they name, so Host can install those
 * before the app starts. It then replays the lines one by one, each a step chosen by the first key
 * it has. Each line is printed with "> " and every new bridge script with "< ". At the end it
 * lists the active notifications and the earliest pending alarm.
 */
package com.sylalor.cairo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts the app on Robolectric, its Android host here, and plays a file of JSON lines (the path
 * in the system property "input"): the page's calls to the bridge and the device's events. It
 * prints every message the bridge sends to the page, then the notifications showing and the next
 * alarm. Not a test: surefire's patterns don't match its name, and the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        List<JSONObject> lines = new ArrayList<>();
        for (String l : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            // Blank lines are skipped; any other line that is not a JSON object stops the run
            // before the app starts.
            if (!l.isBlank()) lines.add(new JSONObject(l));
        }
        // Keeps the order in which types first appear and each type once.
        Set<Integer> sensors = new LinkedHashSet<>();
        for (JSONObject l : lines) if (l.has("sensor")) sensors.add(l.getInt("sensor"));
        Host host = new Host(sensors.stream().mapToInt(Integer::intValue).toArray());
        // shown counts scripts already printed, starting with those sent during start-up.
        int shown = print(host, 0);
        for (JSONObject l : lines) {
            System.out.println("> " + l);
            // Keys are tested in this order, so a line with several is taken by the first; options
            // may be any JSON value, passed on as text, and defaults to {}.
            if (l.has("pluginId")) {
                host.call(l.getString("pluginId"), l.getString("methodName"), l.has("options") ? l.get("options").toString() : "{}");
            } else if (l.has("wait")) {
                host.pass(l.getLong("wait"));
            } else if (l.has("sensor")) {
                JSONArray v = l.getJSONArray("values");
                float[] values = new float[v.length()];
                for (int i = 0; i < values.length; i++) values[i] = (float) v.getDouble(i);
                // Accuracy defaults to 3.
                host.sense(l.getInt("sensor"), values, l.optInt("accuracy", 3));
            } else if (l.has("clock")) {
                SystemClock.setCurrentTimeMillis(l.getLong("clock"));
                // Pending work runs before the next line.
                host.run();
            } else if (l.has("media")) {
                // Registers a length for players made after this line.
                Host.media(l.getString("media"), l.getInt("length"));
            } else if (l.has("broadcast")) {
                host.broadcast(l.getString("broadcast"));
            } else if (l.has("focus")) {
                host.focus(l.getInt("focus"));
            } else if (l.has("alarmVolume")) {
                host.alarmVolume(l.getInt("alarmVolume"));
            } else if (l.has("tap")) {
                host.tap(l.getInt("tap"), l.getInt("action"));
            } else if (l.has("session")) {
                if (l.has("position")) host.session(l.getString("session"), l.getLong("position"));
                else host.session(l.getString("session"));
            } else if (l.has("activity")) {
                host.activity(l.getString("activity"));
            } else {
                // Any other line ends the run and names itself in the message.
                throw new IllegalArgumentException("unknown line: " + l);
            }
            // Prints only the scripts that arrived during this line.
            shown = print(host, shown);
        }
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification s : shadowOf(nm).getActiveNotifications()) {
            Notification n = s.getNotification();
            System.out.println("notification " + s.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
        }
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).peekNextScheduledAlarm();
        System.out.println(next == null ? "no alarm set" : "alarm set for " + next.getTriggerAtMs()
                + (next.getAlarmClockInfo() != null ? " (alarm clock)" : " (inexact)"));
    }

    private static int print(Host host, int from) {
        for (String s : host.scripts.subList(from, host.scripts.size())) System.out.println("< " + s);
        // The new size becomes the next call's from.
        return host.scripts.size();
    }
}
