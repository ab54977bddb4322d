/*
 * Plays the adhan from a foreground media service. onStartCommand posts an ongoing notification
 * with a stop action and enters the foreground. play then loads the raw audio for the chosen
 * voice, takes transient audio focus and starts a MediaPlayer on the alarm usage. While it plays,
 * volumeStops arms two independent ways for a volume key to stop it: a media session with remote
 * volume control, and an observer of the alarm-stream level. Every end path runs through finish,
 * which removes those hooks, restores the alarm volume, frees the player and focus, leaves the
 * foreground and can post a dismissible copy of the notification.
 */
package com.sylalor.cairo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.VolumeProviderCompat;

/** يذيع الأذان في خدمة أمامية مع زر إيقاف. */
public class AdhanService extends Service {
    static final String CH = "adhan-live";
    static final int ID = 7020;
    static final String ACTION_STOP = "com.sylalor.cairo.ADHAN_STOP";

    private MediaPlayer mp;
    private AudioFocusRequest focus;
    private AudioManager am;
    private MediaSessionCompat vs;      // جلسة تستقبل أزرار الصوت مهما كان الوضع
    private ContentObserver volObs;     // آخر صمام: أي تغيّر لمستوى الأذان = إيقاف
    /**
     * Alarm-stream level captured when playback starts. The value -1 means no snapshot, which
     * disables both the observer check and the restore in dropVolumeStops.
     */
    private int alarmVol = -1;
    private String title = "", body = "";

    static int icon(Context ctx) {
        // أيقونة بيضاء صغيرة إن وُجدت وإلا رمز التطبيق
        int id = ctx.getResources().getIdentifier("ic_stat_muslim", "drawable", ctx.getPackageName());
        // getIdentifier returns 0 when the drawable is absent, and the app icon is used instead.
        return id != 0 ? id : ctx.getApplicationInfo().icon;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the service. It is handled as a stop
        // instead of replaying anything.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            finish(false);
            return START_NOT_STICKY;
        }
        // getStringExtra can return null here, which is why finish checks title for null before
        // posting the notice.
        title = intent.getStringExtra("title");
        body = intent.getStringExtra("body");
        String voice = intent.getStringExtra("voice");

        channel();
        // startForeground needs a notification, so it must be built first.
        Notification n = build(true);
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // On Android 10 and later the media-playback type is passed with the notification.
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID, n);
            }
        } catch (Exception e) {
            // مُنع بدء الخدمة الأمامية — نُصدر إشعاراً عادياً كاحتياط
            AdhanReceiver.notifyPlain(this, title, body, "adhan-" + voice);
            stopSelf();
            return START_NOT_STICKY;
        }
        play(voice);
        return START_NOT_STICKY;
    }

    private void channel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CH) != null) return;
        NotificationChannel c = new NotificationChannel(CH, "الأذان",
                NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("صوت الأذان في وقت الصلاة");
        c.setSound(null, null); // الصوت من المشغّل
        c.enableVibration(true);
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(c);
    }

    @SuppressWarnings("deprecation")
    private Notification build(boolean running) {
        int fi = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) fi |= PendingIntent.FLAG_IMMUTABLE;
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The stop intent is also set as the delete intent, so swiping the running notification
        // away stops playback as well.
        PendingIntent stopPi = PendingIntent.getService(this, ID + 1,
                new Intent(this, AdhanService.class).setAction(ACTION_STOP), fi);
        PendingIntent contentPi = PendingIntent.getActivity(this, ID + 2, open, fi);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(icon(this))
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentPi)
                .setAutoCancel(true);
        // With running false, the result keeps the same texts but is dismissible, has no vibration
        // and no stop button; finish posts this version.
        if (running) {
            b.setContentText(body + " · زرار الصوت يوقفه")
                    .setOngoing(true)
                    .setVibrate(new long[]{0, 400, 250, 400})
                    .addAction(0, "إيقاف الأذان", stopPi).setDeleteIntent(stopPi);
        }
        return b.build();
    }

    private void play(String voice) {
        // A new start while the adhan plays replaces the old player and its stops.
        dropVolumeStops();
        if (mp != null) { mp.release(); mp = null; }
        int res = getResources().getIdentifier(
                "tarouti".equals(voice) ? "adhan_tarouti" : "adhan_qatami", "raw", getPackageName());
        if (res == 0) { // الملف غير مدرج
            finish(true);
            return;
        }
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            int r;
            if (Build.VERSION.SDK_INT >= 26) {
                // Transient focus asks other audio to pause only for the length of the adhan.
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(aa).build();
                r = am.requestAudioFocus(focus);
            } else {
                r = am.requestAudioFocus(null, AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
            if (r != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                finish(true); // لا يُبتلع الأذان صامتاً إن مُنع
                return;
            }
        }
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(aa);
            // The wake lock keeps the CPU running while the screen is off during playback.
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            mp.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + res));
            // Natural completion and player errors both go through finish(true), leaving the
            // dismissible notification behind.
            mp.setOnCompletionListener(x -> finish(true));
            mp.setOnErrorListener((x, w, e) -> { finish(true); return true; });
            mp.prepare();
            mp.start();
            // The volume hooks are set only after start succeeds, so a failed start never leaves a
            // session or observer registered.
            volumeStops();
        } catch (Exception e) {
            finish(true);
        }
    }

    /** إيقاف بأزرار الصوت: جلسة وسائط بتحكم صوت بعيد
     *  + مراقب مستوى قناة المنبّه كآخر صمام. */
    private void volumeStops() {
        try { // المسار الرئيس: VolumeProviderCompat عبر جلسة وسائط
            vs = new MediaSessionCompat(this, "AdhanVolumeStop");
            // With relative control, a max of 100 and a current of 50, any up or down press
            // arrives with a non-zero dir and stops the adhan. A dir of 0 is ignored.
            vs.setPlaybackToRemote(new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, 100, 50) {
                @Override public void onAdjustVolume(int dir) {
                    if (dir != 0) stopByUser();
                }
            });
            // The session is marked as playing and made active so that it is the one receiving
            // volume-key adjustments.
            vs.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1f).build());
            vs.setActive(true);
        } catch (Exception ignore) {}
        try { // صمام احتياطي مستقل عن مسار الجلسة
            if (am != null) alarmVol = am.getStreamVolume(AudioManager.STREAM_ALARM);
            volObs = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override public void onChange(boolean selfChange) {
                    if (am != null && alarmVol >= 0
                            && am.getStreamVolume(AudioManager.STREAM_ALARM) != alarmVol) {
                        stopByUser();
                    }
                }
            };
            // Observing all of Settings.System with descendants makes onChange fire for unrelated
            // settings too. Comparing against alarmVol filters these out: with a snapshot of 5, a
            // current level of 6 stops and a current level of 5 does nothing.
            getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volObs);
        } catch (Exception ignore) {}
    }

    private void stopByUser() {
        // After finish, mp is null, so repeated key events or observer callbacks neither run
        // finish again nor repost the notice.
        if (mp == null) return;
        finish(true);
    }

    private void dropVolumeStops() {
        if (vs != null) {
            try { vs.setActive(false); vs.release(); } catch (Exception ignore) {}
            vs = null;
        }
        if (volObs != null) {
            try { getContentResolver().unregisterContentObserver(volObs); } catch (Exception ignore) {}
            volObs = null;
        }
        // Restores the level captured at start, so the key press that stopped the adhan leaves no
        // lasting change: a snapshot of 5 raised to 6 is set back to 5.
        if (am != null && alarmVol >= 0) {
            try {
                if (am.getStreamVolume(AudioManager.STREAM_ALARM) != alarmVol)
                    am.setStreamVolume(AudioManager.STREAM_ALARM, alarmVol, 0);
            } catch (Exception ignore) {}
        }
        alarmVol = -1;
    }

    private void finish(boolean showMissed) {
        // The hooks are dropped first so that no callback runs while the player is being torn
        // down.
        dropVolumeStops();
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignore) {}
            mp.release();
            mp = null;
        }
        if (am != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                // On 26 and later, the request object is abandoned when one exists, and the legacy
                // call is used otherwise.
                if (focus != null) am.abandonAudioFocusRequest(focus);
                else am.abandonAudioFocus(null);
            } else {
                am.abandonAudioFocus(null);
            }
        }
        if (Build.VERSION.SDK_INT >= 24) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        // The notice uses ID + 1 because stopForeground has just removed the ID notification. It
        // stays until tapped or cleared.
        if (showMissed && title != null && !title.isEmpty()) {
            try {
                NotificationManagerCompat.from(this).notify(ID + 1, build(false));
            } catch (SecurityException ignore) {}
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Frees the hooks and the player when the service is destroyed without going through
        // finish.
        dropVolumeStops();
        if (mp != null) { mp.release(); mp = null; }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
