/*
 * Plays a list of recitation items kept in static fields from a background service, and mirrors
 * its state to a media session, a media-style notification and a static listener. Callers fill the
 * static items, index, rid and startAtMs, then send a "load" action. onStartCommand sends that
 * action and the notification buttons to playIndex, resume, pause, step and stopAll, and the
 * session callback calls the same methods. playIndex builds a new MediaPlayer that prepares
 * asynchronously, and its prepared listener starts playback when wantPlay is set. A one-second
 * tick emits "state" and saves positions to shared preferences, keyed by rid and item number,
 * which step reads back later.
 */
package com.sylalor.cairo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * خدمة تشغيل التلاوة في الخلفية مع جلسة وسائط وإشعار للتحكم.
 */
public class PlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /** يتلقى أحداث المشغّل باسم الحدث وبياناته. */
    interface Listener {
        /**
         * The events sent are "state", "track", "error" and "ended"; emit swallows any exception
         * thrown from here.
         */
        void onPlayer(String event, JSONObject data);
    }

    /**
     * The channel id is used both when the channel is created and when each notification is built.
     */
    static final String CH = "player";
    /**
     * Both startForeground and notify use the same id, so every publish replaces the one
     * notification.
     */
    static final int ID = 7030;

    /**
     * pi() wraps these actions in service PendingIntents for the notification buttons, and
     * onStartCommand dispatches them; A_STOP is also the notification's delete intent.
     */
    static final String A_TOGGLE = "com.sylalor.cairo.P_TOGGLE";
    static final String A_NEXT = "com.sylalor.cairo.P_NEXT";
    static final String A_PREV = "com.sylalor.cairo.P_PREV";
    static final String A_STOP = "com.sylalor.cairo.P_STOP";

    /**
     * inst is set in onCreate and cleared in onDestroy.
     */
    static PlayerService inst = null;
    static Listener listener = null;

    /**
     * Each item is read for "url", "n", "title" and "artist"; cur() gives null when index is out
     * of range. rid prefixes the saved-position keys, and startAtMs is read only by the "load"
     * action.
     */
    static JSONArray items = new JSONArray();
    static int index = 0;
    static boolean repeat = false;
    static String rid = "";
    static int startAtMs = 0;

    /**
     * Holds "last" and "pos"; "pos" is a JSON object that maps "rid:n" keys to whole seconds.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("muslim_player", Context.MODE_PRIVATE);
    }

    private MediaPlayer mp;
    private MediaSessionCompat ms;

    private AudioManager am;
    private AudioFocusRequest focusReq;
    private PowerManager.WakeLock cpu;
    private WifiManager.WifiLock wifi;
    private Bitmap art;

    /**
     * prepared is true only from onPrepared until releasePlayer. wantPlay tells a pending prepare
     * to start playback and makes publish report buffering. resumeOnGain is set only on a
     * transient focus loss.
     */
    private boolean prepared = false;
    private boolean wantPlay = false;
    private boolean foreground = false;
    private boolean resumeOnGain = false;

    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * The wall-clock time in ms of the last save that got past savePos's guard; the tick uses it
     * to space its saves.
     */
    private long lastSave = 0;
    /** The key of the item in the player: play() replaces the static list before "load" arrives. */
    private String loadedKey;

    /** فصل سماعة الرأس يوقف التلاوة مؤقتاً. */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            pause();
        }
    };

    /**
     * Posted once in onCreate and reposted every second until onDestroy clears the handler; it
     * emits only while a prepared player exists.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (mp != null && prepared) {
                emit("state", state());
                if (System.currentTimeMillis() - lastSave > 5000) savePos();
            }
            h.postDelayed(this, 1000);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; control comes through start intents, the session and the static
        // fields.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inst = this;
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Built once, then reused for both the session metadata and the notification's large icon.
        art = cover();

        ms = new MediaSessionCompat(this, "MuslimPlayer");
        ms.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                resume();
            }

            @Override
            public void onPause() {
                pause();
            }

            @Override
            public void onSkipToNext() {
                step(1);
            }

            @Override
            public void onSkipToPrevious() {
                step(-1);
            }

            @Override
            public void onSeekTo(long p) {
                seek((int) p);
            }

            @Override
            public void onStop() {
                stopAll();
            }
        });
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Request code 7031 matches the content intent in publish, so FLAG_UPDATE_CURRENT keeps
        // them as one PendingIntent.
        ms.setSessionActivity(
            PendingIntent.getActivity(this, 7031, open, PendingIntent.FLAG_UPDATE_CURRENT | flagImm())
        );
        ms.setActive(true);

        channel();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "muslim:player");
        // Not reference counted, so a single release drops the lock however many times resume has
        // acquired it.
        cpu.setReferenceCounted(false);

        WifiManager w = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        if (w != null) {
            wifi = w.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "muslim:player");
            wifi.setReferenceCounted(false);
        }

        // Stays registered for the service's whole life and is unregistered in onDestroy.
        ContextCompat.registerReceiver(
            this,
            noisy,
            new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );

        h.post(tick);
    }

    /**
     * Fills a 512-px square with a solid colour, then draws the launcher icon over 640 px from -64
     * to 576, which enlarges it 1.25 times and crops 64 px from each side. Returns null if the
     * icon is missing or drawing fails, and callers then skip the art.
     */
    private Bitmap cover() {
        try {
            int id = getResources().getIdentifier("ic_launcher", "mipmap", getPackageName());
            Drawable d = ContextCompat.getDrawable(this, id);
            if (d == null) return null;
            Bitmap b = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(0xFF0B4538);
            d.setBounds(-64, -64, 576, 576);
            d.draw(c);
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY a null intent matches no action, so nothing happens.
        String a = (intent == null) ? null : intent.getAction();

        if (A_TOGGLE.equals(a)) {
            // This checks isPlaying rather than wantPlay, so a toggle while an item is still
            // preparing calls resume and leaves it pending.
            if (mp != null && mp.isPlaying()) pause();
            else resume();
        } else if (A_NEXT.equals(a)) {
            step(1);
        } else if (A_PREV.equals(a)) {
            step(-1);
        } else if (A_STOP.equals(a)) {
            stopAll();
        } else if ("load".equals(a)) {
            // Caller must have set items, index and startAtMs before sending this.
            playIndex(index, startAtMs);
        }
        return START_NOT_STICKY;
    }

    private void channel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // An existing channel is kept as it is, so the name and importance here apply only when it
        // is first created.
        if (nm.getNotificationChannel(CH) != null) return;
        NotificationChannel c = new NotificationChannel(
            CH,
            "تشغيل التلاوة",
            NotificationManager.IMPORTANCE_LOW
        );
        c.setDescription("التحكم في التلاوة من الإشعارات وشاشة القفل");
        c.setShowBadge(false);
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(c);
    }

    private JSONObject cur() {
        return items.optJSONObject(index);
    }

    // ----- حالة -----

    void playIndex(final int i, final int posMs) {
        // An out-of-range index changes nothing, not even the saved position.
        if (i < 0 || i >= items.length()) return;

        // Saves first, while loadedKey and the player still belong to the outgoing item.
        savePos();

        index = i;
        releasePlayer();

        final JSONObject item = cur();
        // Captured here so that savePos writes under this item even if the static list is replaced
        // before the next save.
        loadedKey = key(item);
        prepared = false;
        wantPlay = true;

        mp = new MediaPlayer();
        mp.setAudioAttributes(
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        );
        // يُبقي المعالج يعمل أثناء التشغيل.
        mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);

        // Seeks before resume so that playback starts at posMs; meta runs again because the
        // duration is now known.
        mp.setOnPreparedListener(p -> {
            prepared = true;
            if (posMs > 0) {
                try {
                    p.seekTo(posMs);
                } catch (Exception ignore) {}
            }
            meta();
            if (wantPlay) resume();
            else publish();
        });
        mp.setOnCompletionListener(p -> onDone());
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener and onDone.
        final MediaPlayer.OnErrorListener failed = (p, w, x) -> {
            JSONObject d = new JSONObject();
            try {
                d.put("n", item.optInt("n"));
            } catch (Exception ignore) {}
            emit("error", d);
            // The failed player is let go, so that resume prepares the item again.
            releasePlayer();
            wantPlay = false;
            publish();
            return true;
        };
        mp.setOnErrorListener(failed);

        try {
            String url = item.optString("url");
            // الملفات المحلية تُقرأ بمسارها، وغيرها بالرابط.
            if (url.startsWith("file://")) {
                mp.setDataSource(Uri.parse(url).getPath());
            } else {
                mp.setDataSource(this, Uri.parse(url));
            }
            mp.prepareAsync();
            // The Wi-Fi lock is taken only for non-file sources, while they load or play.
            if (wifi != null && !url.startsWith("file://")) wifi.acquire();
        } catch (Exception e) {
            // A source that can't be opened fails as one that errors while preparing.
            failed.onError(mp, 0, 0);
        }

        // Records the rid and item number of the item last started.
        prefs(this)
            .edit()
            .putString("last", "{\"rid\":\"" + rid + "\",\"n\":" + item.optInt("n") + "}")
            .apply();

        // The track event goes out at once, before preparation finishes.
        JSONObject track = new JSONObject();
        try {
            track.put("n", item.optInt("n"));
            track.put("index", index);
        } catch (Exception ignore) {}
        emit("track", track);

        // Here the duration is -1 and, because wantPlay is true, publish shows buffering and puts
        // the service in the foreground.
        meta();
        publish();
    }

    private void onDone() {
        // المقطع انتهى فيُنسى موضعه المحفوظ.
        forget(cur());

        // Repeat replays the same item from 0; its saved position has already been forgotten.
        if (repeat) {
            mp.seekTo(0);
            mp.start();
            return;
        }
        if (index + 1 < items.length()) {
            // Automatic advance starts the next item at 0, unlike step, which uses the saved
            // position.
            playIndex(index + 1, 0);
            return;
        }
        // At the end of the list the player stays prepared at its end, so state still reports it;
        // publish then takes the service out of the foreground.
        wantPlay = false;
        if (cpu != null && cpu.isHeld()) cpu.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        publish();
        emit("ended", new JSONObject());
    }

    // ----- تحكّم -----

    void resume() {
        // With no player (before the first load, or after an error or stop) the current index
        // restarts from 0; an empty list does nothing.
        if (mp == null) {
            if (items.length() > 0) playIndex(index, 0);
            return;
        }
        wantPlay = true;
        // Only records the intent to play; the prepared listener will call resume again.
        if (!prepared) {
            publish();
            return;
        }
        // If focus is refused this returns without starting or publishing, and wantPlay stays
        // true.
        if (!focus()) return;
        mp.start();
        // 4 * 60 * 60 * 1000 = 14,400,000 ms, so the lock lapses on its own after four hours if it
        // is never released.
        if (cpu != null) cpu.acquire(4 * 60 * 60 * 1000L);
        if (wifi != null && cur() != null && !cur().optString("url").startsWith("file://")) wifi.acquire();
        publish();
        emit("state", state());
    }

    void pause() {
        wantPlay = false;
        // When the player isn't playing, clearing wantPlay is enough to stop a pending prepare
        // from starting.
        if (mp != null && prepared && mp.isPlaying()) mp.pause();
        savePos();
        if (cpu != null && cpu.isHeld()) cpu.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        publish();
        emit("state", state());
    }

    void seek(int ms) {
        // Ignored until prepared; a start position for a new item goes through playIndex's posMs
        // instead.
        if (mp == null || !prepared) return;
        try {
            mp.seekTo(ms);
        } catch (Exception ignore) {}
        publish();
        emit("state", state());
    }

    void step(int d) {
        // Previous restarts the current item once it is past 5 s: at 12 s it seeks to 0, while at
        // 3 s it moves to index - 1.
        if (mp != null && prepared && d < 0 && mp.getCurrentPosition() > 5000) {
            seek(0);
            return;
        }
        int n = index + d;
        if (n < 0 || n >= items.length()) return;
        // The neighbouring item opens at its saved position; a stored 90 becomes 90,000 ms.
        playIndex(n, savedMs(items.optJSONObject(n)));
    }

    void stopAll() {
        // Saves before releasePlayer, because savePos needs a prepared player.
        savePos();
        wantPlay = false;
        releasePlayer();
        abandon();
        ms.setActive(false);
        // true also removes the notification.
        stopForeground(true);
        foreground = false;
        emit("state", state());
        stopSelf();
    }

    private void releasePlayer() {
        if (mp != null) {
            try {
                // stop can throw in some player states; the exception is caught so release still
                // runs.
                mp.stop();
            } catch (Exception ignore) {}
            mp.release();
            mp = null;
        }
        prepared = false;
        if (wifi != null && wifi.isHeld()) wifi.release();
    }

    // ----- موضع حفظ -----

    private String key(JSONObject item) {
        // For rid "7" and item n 12 the key is "7:12"; a null item gives "7:0".
        return rid + ":" + (item == null ? 0 : item.optInt("n"));
    }

    /**
     * Stored seconds are multiplied by 1000; a missing key or prefs that can't be parsed give 0.
     */
    int savedMs(JSONObject item) {
        try {
            JSONObject all = new JSONObject(prefs(this).getString("pos", "{}"));
            return all.optInt(key(item), 0) * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    private void savePos() {
        if (mp == null || !prepared) return;
        lastSave = System.currentTimeMillis();
        try {
            JSONObject all = new JSONObject(prefs(this).getString("pos", "{}"));
            // Integer division truncates to whole seconds: 65,900 ms becomes 65.
            int cur = mp.getCurrentPosition() / 1000;
            int dur = mp.getDuration() / 1000;

            // The old entry is removed first, so a position that fails the range check below also
            // clears any stale value.
            all.remove(loadedKey);
            // Kept only when at least 5 s in and more than 10 s left: with a 300 s duration, 120
            // is saved, while 3 or 295 are removed.
            if (cur >= 5 && (dur - cur) > 10) all.put(loadedKey, cur);

            prefs(this).edit().putString("pos", all.toString()).apply();
        } catch (Exception ignore) {}
    }

    /**
     * Uses key(item), which is built from the current item, not loadedKey.
     */
    private void forget(JSONObject item) {
        try {
            JSONObject all = new JSONObject(prefs(this).getString("pos", "{}"));
            all.remove(key(item));
            prefs(this).edit().putString("pos", all.toString()).apply();
        } catch (Exception ignore) {}
    }

    // ----- تركيز صوتي -----

    private boolean focus() {
        // Without an AudioManager, focus counts as granted.
        if (am == null) return true;
        int r;
        if (Build.VERSION.SDK_INT >= 26) {
            // Built once and reused, so abandon can pass the same request object.
            if (focusReq == null) {
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setOnAudioFocusChangeListener(this)
                    .build();
            }
            r = am.requestAudioFocus(focusReq);
        } else {
            r = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        return r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandon() {
        if (am == null) return;
        if (Build.VERSION.SDK_INT >= 26 && focusReq != null) am.abandonAudioFocusRequest(focusReq);
        else am.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int change) {
        // Focus changes are ignored when there is no player.
        if (mp == null) return;
        if (change == AudioManager.AUDIOFOCUS_LOSS) {
            resumeOnGain = false;
            pause();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Remembers whether it was playing, so that only then does regaining focus restart it.
            resumeOnGain = mp.isPlaying();
            pause();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducks to 25% volume; the next gain restores full volume.
            mp.setVolume(0.25f, 0.25f);
        } else if (change == AudioManager.AUDIOFOCUS_GAIN) {
            mp.setVolume(1f, 1f);
            if (resumeOnGain) {
                resumeOnGain = false;
                resume();
            }
        }
    }

    // ----- واجهة النظام -----

    private boolean playing() {
        return mp != null && prepared && mp.isPlaying();
    }

    private void meta() {
        JSONObject item = cur();
        if (item == null) return;
        MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.optString("title"))
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.optString("artist"))
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Muslim")
            // -1 قبل التجهيز: المدة غير معروفة بعد.
            .putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION,
                prepared ? mp.getDuration() : -1L
            );
        if (art != null) b.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art);
        ms.setMetadata(b.build());
    }

    private void publish() {
        boolean play = playing();
        long pos = (mp != null && prepared) ? mp.getCurrentPosition() : 0L;
        // Playing gives PLAYING at speed 1, wanting to play but not yet playing gives BUFFERING,
        // and anything else gives PAUSED.
        int st = play ? PlaybackStateCompat.STATE_PLAYING
            : (wantPlay ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PAUSED);

        PlaybackStateCompat pl = new PlaybackStateCompat.Builder()
            .setActions(
                PlaybackStateCompat.ACTION_PLAY |
                    PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE |
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SEEK_TO |
                    PlaybackStateCompat.ACTION_STOP
            )
            .setState(st, pos, play ? 1f : 0f)
            .build();
        ms.setPlaybackState(pl);
        // Reactivates the session if stopAll had deactivated it.
        if (!ms.isActive()) ms.setActive(true);

        JSONObject item = cur();
        // With no current item the session is updated but the notification is left unchanged.
        if (item == null) return;

        Intent openApp = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent toApp = PendingIntent.getActivity(
            this,
            7031,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT | flagImm()
        );

        // The compact view shows actions 0, 1 and 2: previous, toggle and next.
        Notification n = new androidx.core.app.NotificationCompat.Builder(this, CH)
            .setSmallIcon(AdhanService.icon(this))
            .setLargeIcon(art)
            .setContentTitle(item.optString("title"))
            .setContentText(item.optString("artist"))
            .setSubText("Muslim")
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(toApp)
            .setDeleteIntent(pi(A_STOP, 7035))
            .addAction(android.R.drawable.ic_media_previous, "السابقة", pi(A_PREV, 7032))
            .addAction(
                play ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                play ? "إيقاف مؤقت" : "تشغيل",
                pi(A_TOGGLE, 7033)
            )
            .addAction(android.R.drawable.ic_media_next, "التالية", pi(A_NEXT, 7034))
            .setStyle(
                new NotificationCompat.MediaStyle().setMediaSession(ms.getSessionToken()).setShowActionsInCompactView(0, 1, 2)
            )
            .setOngoing(play || wantPlay)
            .build();

        if (!play && !wantPlay) {
            // متوقف: تخرج الخدمة من المقدمة ويبقى الإشعار قابلاً للإزالة.
            if (foreground) {
                stopForeground(false);
                foreground = false;
            }
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            try {
                nm.notify(ID, n);
            } catch (SecurityException ignore) {}
            return;
        }

        // While playing or pending, the service is kept in the foreground, declared as media
        // playback from API 29.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(ID, n);
            }
            foreground = true;
        } catch (Exception e) {
            // If going to the foreground fails, a plain notification is posted and foreground
            // stays false.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(ID, n);
        }
    }

    /**
     * Each action gets its own request code, 7032 to 7035.
     */
    private PendingIntent pi(String a, int rc) {
        return PendingIntent.getService(
            this,
            rc,
            new Intent(this, PlayerService.class).setAction(a),
            PendingIntent.FLAG_UPDATE_CURRENT | flagImm()
        );
    }

    static int flagImm() {
        // FLAG_IMMUTABLE exists only from API 23.
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    JSONObject state() {
        JSONObject o = new JSONObject();
        try {
            JSONObject item = cur();
            o.put("playing", playing());
            // Buffering is true while an item is wanted but not yet playing, such as during
            // prepare or after focus was refused.
            o.put("buffering", wantPlay && !playing());
            // الموضع والمدة بالثواني، وصفر قبل التجهيز.
            o.put("position", (mp != null && prepared) ? (mp.getCurrentPosition() / 1000.0) : 0.0);
            o.put("duration", (mp != null && prepared) ? (mp.getDuration() / 1000.0) : 0.0);
            o.put("n", item == null ? 0 : item.optInt("n"));
            o.put("rid", rid);
            o.put("repeat", repeat);
            // active stays true after the end of the list, since the finished player is kept.
            o.put("active", mp != null);
        } catch (Exception ignore) {}
        return o;
    }

    private void emit(String event, JSONObject d) {
        // Reads the static once, so a change to the listener between the check and the call cannot
        // cause a null call.
        Listener l = listener;
        if (l != null) {
            try {
                l.onPlayer(event, d);
            } catch (Exception ignore) {}
        }
    }

    @Override
    public void onDestroy() {
        // Stops the tick first, so it cannot run against a player that is being released.
        h.removeCallbacksAndMessages(null);
        savePos();
        releasePlayer();
        abandon();
        try {
            unregisterReceiver(noisy);
        } catch (Exception ignore) {}
        if (cpu != null && cpu.isHeld()) cpu.release();
        ms.release();
        inst = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The service keeps running when the task is swiped away during playback, and stops
        // otherwise.
        if (!playing()) stopAll();
    }
}
