/*
 * Drives the Player plugin end to end through the Host under Robolectric. Before each test, two
 * shadow media sources are registered and listeners are added for track, state, error and ended
 * events; most tests then play the two-item list ONE, TWO under rid "r". Input arrives as page
 * calls, notification taps, media-session callbacks, broadcasts and audio-focus changes. Results
 * are read back from getState, the listener messages the bridge emits, the posted notification and
 * the shadow MediaPlayer. host.pass advances time so that progress, item endings and scheduled
 * errors happen at known points, and saved positions are checked under keys of the form rid:n.
 */
package com.sylalor.cairo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The n values become the saved-position keys "r:1" and "r:2" and are echoed in track and
     * error events.
     */
    private static final String ONE = "{\"url\":\"https://example.org/1.mp3\",\"title\":\"One\",\"artist\":\"Reader\",\"n\":1}";
    /**
     * This file URL reaches the player as the bare path "/sdcard/2.mp3", which is the form
     * registered in start and asserted in the first test.
     */
    private static final String TWO = "{\"url\":\"file:///sdcard/2.mp3\",\"title\":\"Two\",\"artist\":\"Reader\",\"n\":2}";
    /**
     * These ids hold only while the addListener loop in start registers the four events in this
     * same order; reordering that array breaks every events lookup.
     */
    private static final int TRACK = 1, STATE = 2, ERROR = 3, ENDED = 4; // the listeners' callback ids
    private Host host;

    @Before
    public void start() {
        // The durations matter to the tests: 60 s for item one and 30 s for item two decide when
        // items end and which positions count as near the end.
        Host.media("https://example.org/1.mp3", 60_000);
        Host.media("/sdcard/2.mp3", 30_000);
        host = new Host();
        // The listeners are added before any play, so the very first track and state events are
        // captured.
        for (String e : new String[] {"track", "state", "error", "ended"}) {
            host.call("Player", "addListener", "{\"eventName\":\"" + e + "\"}");
        }
    }

    private void play(String options) {
        // The options text is spliced in after rid, so it must be empty or begin with a comma.
        assertTrue(host.call("Player", "play", "{\"items\":[" + ONE + "," + TWO + "],\"rid\":\"r\"" + options + "}")
                .optBoolean("success"));
    }

    /**
     * from is a start index into the host's messages, normally a host.scripts.size() taken
     * earlier, so only later events are seen; messages are then filtered by callbackId.
     */
    private List<JSONObject> events(int from, int listener) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : host.messages(from)) if (m.optInt("callbackId") == listener) out.add(m.optJSONObject("data"));
        return out;
    }

    private JSONObject last(int from, int listener) {
        List<JSONObject> e = events(from, listener);
        // Throws if the listener got no event since from.
        return e.get(e.size() - 1);
    }

    private JSONObject state() throws Exception {
        return host.call("Player", "getState", "{}").getJSONObject("data");
    }

    private Notification notification() {
        return host.notification(PlayerService.ID);
    }

    /**
     * Paused playback still shows the notification, but without this flag, which is how the tests
     * tell paused from playing.
     */
    private static boolean ongoing(Notification n) {
        return (n.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    @Test
    public void playStartsInTheForegroundAtTheClampedIndexFromThePosition() throws Exception {
        // With two items, index 7 is clamped to the last one, index 1, and playback starts 12.5 s
        // in; after pass(1000) the reported position is 13.5.
        play(",\"index\":7,\"position\":12.5");
        // This is a string comparison, so the track event must hold exactly n and index, in that
        // order.
        assertEquals("{\"n\":2,\"index\":1}", events(0, TRACK).get(0).toString());
        assertTrue(last(0, STATE).getBoolean("playing"));
        Notification n = shadowOf(host.service(PlayerService.class)).getLastForegroundNotification();
        assertEquals("Two", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.extras.getParcelable(NotificationCompat.EXTRA_MEDIA_SESSION));
        assertTrue(ongoing(n));
        assertEquals(DataSource.toDataSource("/sdcard/2.mp3"), host.player().getDataSource());
        // Marks where the messages stand now, so later lookups skip the events from starting.
        int from = host.scripts.size();
        host.pass(1000);
        assertEquals(13.5, last(from, STATE).getDouble("position"), 0.01);
        // A second play replaces the source with item one's URL, showing the player is reused for
        // the new list.
        play(",\"index\":0");
        assertEquals("https://example.org/1.mp3", host.player().getSourceUri().toString());
    }

    @Test
    public void pauseResumeSeekAndStopFromThePage() throws Exception {
        play("");
        host.call("Player", "pause", "{}");
        assertFalse(state().getBoolean("playing"));
        assertFalse(ongoing(notification()));
        host.call("Player", "resume", "{}");
        assertTrue(state().getBoolean("playing"));
        assertTrue(ongoing(notification()));
        host.call("Player", "seek", "{\"position\":30}");
        assertEquals(30, state().getDouble("position"), 0.01);
        host.call("Player", "setRepeat", "{\"repeat\":true}");
        assertTrue(state().getBoolean("repeat"));
        host.call("Player", "stop", "{}");
        // stop ends the service and removes its notification, yet getState still answers, now with
        // active false.
        assertNull(host.service(PlayerService.class));
        assertNull(notification());
        assertFalse(state().getBoolean("active"));
        assertFalse(host.player().isReallyPlaying());
    }

    @Test
    public void prevRestartsPastFiveSecondsAndStepsResumeFromSavedPositions() throws Exception {
        play("");
        // After 20 s of item one, next moves to index 1 and leaves 20 saved for r:1.
        host.pass(20_000);
        host.call("Player", "next", "{}");
        assertEquals(1, last(0, TRACK).getInt("index"));
        // After 6 s into item two, more than five seconds, prev restarts the current item at 0 and
        // sends no track event.
        host.pass(6000);
        int from = host.scripts.size();
        host.call("Player", "prev", "{}");
        assertEquals(0, events(from, TRACK).size());
        assertEquals(0, state().getDouble("position"), 0.01);
        // Now under five seconds in, prev steps back to index 0, which resumes from the saved 20
        // s; the 0.2 tolerance covers the 100 ms passed.
        host.call("Player", "prev", "{}");
        assertEquals(0, last(0, TRACK).getInt("index"));
        host.pass(100);
        assertEquals(20, state().getDouble("position"), 0.2);
    }

    @Test
    public void theNotificationsActionsAndTheMediaSessionControlIt() throws Exception {
        play("");
        // The actions are tapped by index: the results show 1 toggles play and pause, 2 goes next
        // and 0 goes previous.
        host.tap(PlayerService.ID, 1);
        assertFalse(state().getBoolean("playing"));
        host.session("onPlay");
        assertTrue(state().getBoolean("playing"));
        host.tap(PlayerService.ID, 2);
        assertEquals(1, last(0, TRACK).getInt("index"));
        host.tap(PlayerService.ID, 0);
        assertEquals(0, last(0, TRACK).getInt("index"));
        host.session("onNext");
        assertEquals(1, last(0, TRACK).getInt("index"));
        // The session seeks in milliseconds, so 9000 reads back from getState as 9 s.
        host.session("onSeekTo", 9000);
        assertEquals(9, state().getDouble("position"), 0.01);
        host.session("onPause");
        assertFalse(state().getBoolean("playing"));
        host.session("onStop");
        assertNull(host.service(PlayerService.class));
        assertNull(notification());
    }

    @Test
    public void anEndingItemGoesOnRepeatsOrEndsAndAFailingSourceErrs() throws Exception {
        play("");
        // 60.5 s runs past the end of item one, so playback moves to index 1 on its own.
        host.pass(60_500);
        assertEquals(1, last(0, TRACK).getInt("index"));
        host.call("Player", "setRepeat", "{\"repeat\":true}");
        int from = host.scripts.size();
        // With repeat on, running past the end of the 30 s item restarts it with no track event.
        host.pass(30_500);
        assertEquals(0, events(from, TRACK).size());
        assertTrue(state().getBoolean("playing"));
        host.call("Player", "setRepeat", "{\"repeat\":false}");
        // With repeat off, the item ends, so ended fires once, playback stops, and the wake lock
        // in the service's "cpu" field, read by reflection, is no longer held.
        host.pass(30_000);
        assertEquals(1, events(0, ENDED).size());
        assertFalse(state().getBoolean("playing"));
        assertFalse(ReflectionHelpers.<PowerManager.WakeLock>getField(host.service(PlayerService.class), "cpu").isHeld());

        // An error while playing lets the player go, and resume prepares the item again.
        ShadowMediaPlayer.MediaInfo breaks = new ShadowMediaPlayer.MediaInfo(60_000, 0);
        breaks.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.org/3.mp3"), breaks);
        host.call("Player", "play", "{\"items\":[{\"url\":\"https://example.org/3.mp3\",\"n\":3}],\"rid\":\"r\"}");
        host.pass(5500);
        assertEquals(3, last(0, ERROR).getInt("n"));
        host.call("Player", "resume", "{}");
        assertTrue(state().getBoolean("playing"));

        // gone.mp3 was never registered with ShadowMediaPlayer, so it fails at once, and the
        // notification falls back to its non-ongoing form.
        host.call("Player", "play", "{\"items\":[{\"url\":\"https://example.org/gone.mp3\",\"n\":7}],\"rid\":\"r\"}");
        assertEquals(7, last(0, ERROR).getInt("n"));
        assertFalse(ongoing(notification()));
    }

    @Test
    public void getStateHasTheLiveStateWhenRunningAndAlwaysTheSavedPositionsAndTheLastPlayed() throws Exception {
        // Before anything plays, getState reports inactive, an empty saved map and no last entry.
        JSONObject s = state();
        assertFalse(s.getBoolean("active"));
        assertEquals(0, s.getJSONObject("saved").length());
        assertFalse(s.has("last"));
        play("");
        host.pass(20_000);
        s = state();
        assertTrue(s.getBoolean("active"));
        assertEquals(20, s.getDouble("position"), 0.01);
        assertEquals(60, s.getDouble("duration"), 0.01);
        host.call("Player", "stop", "{}");
        s = state();
        assertFalse(s.getBoolean("active"));
        // Stopping at 20 s stores whole seconds under r:1 and records the last played item as its
        // rid and n.
        assertEquals(20, s.getJSONObject("saved").getInt("r:1"));
        assertEquals("{\"rid\":\"r\",\"n\":1}", s.getJSONObject("last").toString());
    }

    @Test
    public void syncPositionsAdoptsOnlyThoseNotStored() throws Exception {
        // Saved positions live as a JSON string under "pos" in PlayerService.prefs; r:1 is stored
        // beforehand so that sync must keep 40 and take only r:2.
        PlayerService.prefs(host.app).edit().putString("pos", "{\"r:1\":40}").apply();
        assertTrue(host.call("Player", "syncPositions", "{\"positions\":{\"r:1\":10,\"r:2\":20}}").getBoolean("success"));
        JSONObject saved = state().getJSONObject("saved");
        assertEquals(40, saved.getInt("r:1"));
        assertEquals(20, saved.getInt("r:2"));
    }

    @Test
    public void noisyAudioAndLostFocusPauseAndAShortLossResumes() throws Exception {
        play("");
        // A noisy-audio broadcast pauses playback, and it stays paused until the page calls
        // resume.
        host.broadcast(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        assertFalse(state().getBoolean("playing"));
        host.call("Player", "resume", "{}");
        // A transient loss pauses, and the following gain resumes.
        host.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(state().getBoolean("playing"));
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(state().getBoolean("playing"));
        // A loss that allows ducking lowers the volume to 0.25, and a gain brings it back to 1.
        host.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.25f, host.player().getLeftVolume(), 0);
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, host.player().getLeftVolume(), 0);
        // After a permanent loss, a later gain does not resume playback.
        host.focus(AudioManager.AUDIOFOCUS_LOSS);
        host.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(state().getBoolean("playing"));
    }

    @Test
    public void aPositionIsSavedAfterFiveSecondsWithMoreThanTenLeftAndForgottenAtTheEnd() throws Exception {
        play("");
        // The rule is traced on the 60 s item: at 4 s nothing is saved, 5 s and 49 s (11 s left)
        // are saved, and 50 s (only 10 s left) is dropped.
        host.pass(4000);
        host.call("Player", "pause", "{}");
        assertFalse(state().getJSONObject("saved").has("r:1"));
        host.call("Player", "seek", "{\"position\":5}");
        host.call("Player", "pause", "{}");
        assertEquals(5, state().getJSONObject("saved").getInt("r:1"));
        host.call("Player", "seek", "{\"position\":49}");
        host.call("Player", "pause", "{}");
        assertEquals(49, state().getJSONObject("saved").getInt("r:1"));
        host.call("Player", "seek", "{\"position\":50}");
        host.call("Player", "pause", "{}");
        assertFalse(state().getJSONObject("saved").has("r:1"));
        host.call("Player", "seek", "{\"position\":30}");
        host.call("Player", "resume", "{}");
        // Playing from 30 s for 10 s saves the position without any pause; 21 s more runs past the
        // end, and the key is forgotten.
        host.pass(10_000);
        assertTrue(state().getJSONObject("saved").has("r:1"));
        host.pass(21_000);
        assertFalse(state().getJSONObject("saved").has("r:1"));
        // A new list keeps the outgoing item's position under that item's own key.
        host.call("Player", "seek", "{\"position\":12}");
        // Item two is current at 12 s when the new list starts, so 12 goes under r:2, while r:1
        // stays absent.
        play(",\"index\":0");
        assertEquals(12, state().getJSONObject("saved").getInt("r:2"));
        assertFalse(state().getJSONObject("saved").has("r:1"));
    }
}
