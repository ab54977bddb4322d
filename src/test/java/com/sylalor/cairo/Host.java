/*
 * Each Host builds MainActivity, posts calls through the bridge's JavaScript interface as the page
 * would, and collects the scripts the bridge evaluates, from which messages() parses replies and
 * events. Nothing runs by itself: every step ends in run(), which drains the plugin thread and the
 * main looper and starts or destroys services by hand until a round changes nothing. pass() moves
 * the clock one due task at a time. The script list and the service map are static, so the
 * constructor empties them and one Host serves one test.
 */
package com.sylalor.cairo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Android host's part under Robolectric, shared by the launcher and the tests. It plays the
 * device (a WebView package, sensors, the decoder's media lengths, the clock, the services that the
 * app starts) and the page, which posts calls to the bridge and reads what the bridge sends back.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity;
    final Bridge bridge;
    /** Every script the bridge has sent to the page, in order. */
    final List<String> scripts = ShadowPageWebView.scripts;
    /** Every media player the app has made, in order. */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * The object the bridge registered as the androidBridge JavaScript interface; its postMessage
     * is where the page's calls enter.
     */
    private final MessageHandler page;
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /** The running services, one instance per class; static, as a new start ends an earlier one's. */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The looper of the bridge's private handlerThread, read by reflection, on which plugin
     * methods run.
     */
    private final Looper plugins;
    /**
     * Counts calls so each gets its own id to find its reply by.
     */
    private int callbackId;
    /**
     * Rises across every start, as the start ids that onStartCommand receives do.
     */
    private int startId;

    /** Starts the app on a device that has the given sensor types and no others. */
    Host(int... sensorTypes) {
        // The list is static in ShadowPageWebView, so scripts of an earlier Host would remain
        // otherwise.
        scripts.clear();
        // Services left running by an earlier Host are ended so this one starts with none.
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
        // Only these types exist on the device, so sense() works only for them.
        for (int type : sensorTypes) shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Alarms then fire by themselves as the main looper's clock passes their trigger time.
        ShadowAlarmManager.setAutoSchedule(true);
        // Set before the activity is built, so a player made during start-up is recorded too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = activity.get().getBridge();
        page = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        plugins = ReflectionHelpers.<HandlerThread>getField(bridge, "handlerThread").getLooper();
        // Start-up work finishes here, before the first call.
        run();
    }

    /** Posts a call as the page's JavaScript does and returns the bridge's first reply to it. */
    JSONObject call(String pluginId, String methodName, String options) {
        // Ids run "1", "2" and so on within a Host; from marks where this call's scripts begin.
        String id = String.valueOf(++callbackId);
        int from = scripts.size();
        // options is spliced in as raw text, so it must itself be valid JSON.
        page.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        run();
        // For a call that keeps answering, such as addListener, the first matching message is
        // returned; with no answer yet the result is null.
        for (JSONObject m : messages(from)) if (id.equals(m.optString("callbackId"))) return m;
        return null;
    }

    /** The bridge's replies and events among the scripts from index {@code from} on. */
    List<JSONObject> messages(int from) {
        List<JSONObject> out = new ArrayList<>();
        // A reply is fromNative( followed by JSON and a closing parenthesis; the head and last
        // character are cut and other scripts are skipped.
        String head = "window.Capacitor.fromNative(";
        for (String s : scripts.subList(from, scripts.size())) {
            if (!s.startsWith(head)) continue;
            try {
                out.add(new JSONObject(s.substring(head.length(), s.length() - 1)));
            } catch (Exception e) {
                // A script that fails to parse fails the test, with the script as the message.
                throw new IllegalStateException(s, e);
            }
        }
        return out;
    }

    /** Time passes: due work runs at its time, an alarm fires, playing media moves on. */
    void pass(long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            // Each step idles only up to the next due task, or to end when that is sooner or not
            // later than the clock, so run() handles what a task starts before later tasks fire.
            // Example: with a task due in 60_000 ms, pass(60_500) idles 60_000 ms, runs, then
            // idles the last 500.
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            long to = next > SystemClock.uptimeMillis() && next < end ? next : end;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(to - SystemClock.uptimeMillis()));
            run();
        }
    }

    /** A reading from the device's sensor of that type. */
    void sense(int type, float[] values, int accuracy) {
        // The sensor of that type that the constructor added; the event goes to listeners
        // registered for it.
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setAccuracy(accuracy).setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build(), sensor);
        run();
    }

    /** The length that the device's decoder finds in a source, as the app hands it a URI or a path. */
    static void media(String source, int ms) {
        // A length of ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** A broadcast that the system sends, e.g. android.intent.action.BOOT_COMPLETED. */
    void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        run();
    }

    /** The audio focus that the app holds changes, e.g. AudioManager.AUDIOFOCUS_LOSS. */
    void focus(int change) {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Calls the listener of the last focus request directly, so the app must have asked for
        // focus first.
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        run();
    }

    /** A volume key sets the alarm stream to that level. */
    void alarmVolume(int level) {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_ALARM, level, 0);
        // Setting the level alone is not enough; the change is also announced on the alarm volume
        // setting's URI, where an observer of that setting hears it.
        app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_alarm"), null);
        run();
    }

    /** A tap on the action at that index of a showing notification. */
    void tap(int id, int action) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // The action's PendingIntent is sent as a tap would; a cancelled one becomes an
            // IllegalStateException.
            shadowOf(nm).getNotification(id).actions[action].actionIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        run();
    }

    /**
     * A control that the system's media session service passes on (a media button, the lock
     * screen): "onPlay", "onPause", "onNext", "onPrevious", "onStop", or "onSeekTo" with a position.
     */
    void session(String control, long... position) {
        // Reaches PlayerService's session in the field ms and its callback stub by reflection, so
        // PlayerService must be running.
        MediaSessionCompat ms = ReflectionHelpers.getField(service(PlayerService.class), "ms");
        Object stub = ReflectionHelpers.getField(ms.getMediaSession(), "mCbStub");
        try {
            if (position.length == 0) {
                // The control names a stub method; these arguments give a caller package, pid and
                // uid, and the overload with a long carries the position.
                stub.getClass().getMethod(control, String.class, int.class, int.class).invoke(stub, "android", 0, 1000);
            } else {
                stub.getClass().getMethod(control, String.class, int.class, int.class, long.class)
                        .invoke(stub, "android", 0, 1000, position[0]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        run();
    }

    /** The activity goes through a step of its life: "pause" or "resume". */
    void activity(String step) {
        if ("pause".equals(step)) activity.pause();
        else if ("resume".equals(step)) activity.resume();
        else throw new IllegalArgumentException(step);
        run();
    }

    /** The media player that the app made last. */
    ShadowMediaPlayer player() {
        // Fails when no player has been made yet.
        return players.get(players.size() - 1);
    }

    /** The notification showing under that id, or null. */
    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The running instance of a service, or null. */
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        // Null also after run() has destroyed a service that stopped itself.
        return c == null ? null : cls.cast(c.get());
    }

    /** Runs what Android would until nothing is left: looper work, started and stopped services. */
    void run() {
        boolean busy = true;
        while (busy) {
            // The plugin thread goes first, so what a plugin method posts to the main looper runs
            // in the same round.
            shadowOf(plugins).idle();
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            // Each started intent counts as work, so the loop repeats until a round starts nothing
            // and stops nothing.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; busy = true) {
                Class<? extends Service> cls;
                try {
                    cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // A copy the lambda can capture, since i changes as the loop goes on.
                final Intent intent = i;
                // A class is created once and kept; later starts only deliver onStartCommand with
                // the next startId.
                services.computeIfAbsent(cls, k -> Robolectric.buildService(cls, intent).create())
                        .withIntent(i).startCommand(0, ++startId);
            }
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> c = it.next();
                // A service that stopped itself is destroyed and dropped; its onDestroy may post
                // work, so another round follows.
                if (shadowOf(c.get()).isStoppedBySelf()) {
                    c.destroy();
                    it.remove();
                    busy = true;
                }
            }
        }
    }
}
