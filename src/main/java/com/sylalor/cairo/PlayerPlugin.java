/*
 * Bridges web calls to PlayerService by writing its static fields and calling methods on its
 * static inst. play stores the queue, index, repeat flag, rid and start position in those fields,
 * then starts the service with a "load" intent. The transport commands go to the live instance
 * when one exists. Saved positions are kept as one JSON string under "pos" in PlayerService.prefs
 * and are read by getState and merged by syncPositions.
 */
package com.sylalor.cairo;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Controller for {@link PlayerService}. Audio plays natively; the web only
 * sends play lists + positions and receives state events.
 */
@CapacitorPlugin(name = "Player")
public class PlayerPlugin extends Plugin {

    @Override public void load() {
        // Any service event is forwarded as a plugin event of the same name; conversion or notify
        // failures are silently dropped.
        PlayerService.listener = (event, data) -> {
            try { notifyListeners(event, JSObject.fromJSONObject(data)); } catch (Exception ignore) { }
        };
    }

    /**
     * Clears the static hook set in load so the service no longer refers to this plugin.
     */
    @Override protected void handleOnDestroy() { PlayerService.listener = null; }

    @PluginMethod public void play(PluginCall call) {
        JSArray items = call.getArray("items", new JSArray());
        PlayerService.items = items;
        int idx = call.getInt("index", 0);
        // Clamps the index into the list: with 3 items, 7 becomes 2 and -1 becomes 0; an empty
        // list gives 0.
        PlayerService.index = Math.max(0, Math.min(idx, Math.max(0, items.length() - 1)));
        PlayerService.repeat = call.getBoolean("repeat", false);
        PlayerService.rid = call.getString("rid", "");
        // Converts seconds to whole milliseconds, for example 12.3456 gives 12346.
        PlayerService.startAtMs = (int) Math.round(call.getDouble("position", 0.0) * 1000);
        Context ctx = getContext();

        // Fall back to a plain service start if the foreground start fails.
        Intent i = new Intent(ctx, PlayerService.class).setAction("load");
        try {
            // If the foreground start throws, a plain startService is tried, and the call is
            // rejected only if that also fails.
            ContextCompat.startForegroundService(ctx, i);
            call.resolve();
        } catch (Exception e) {
            try {
                ctx.startService(i);
                call.resolve();
            } catch (Exception e2) {
                call.reject("cannot start player", e2);
            }
        }
    }

    /**
     * Each command resolves even when no service instance exists, in which case nothing happens.
     */
    @PluginMethod public void pause(PluginCall c) { PlayerService s = PlayerService.inst; if (s != null) s.pause(); c.resolve(); }
    @PluginMethod public void resume(PluginCall c) { PlayerService s = PlayerService.inst; if (s != null) s.resume(); c.resolve(); }
    @PluginMethod public void next(PluginCall c) { PlayerService s = PlayerService.inst; if (s != null) s.step(1); c.resolve(); }
    @PluginMethod public void prev(PluginCall c) { PlayerService s = PlayerService.inst; if (s != null) s.step(-1); c.resolve(); }
    @PluginMethod public void stop(PluginCall c) { PlayerService s = PlayerService.inst; if (s != null) s.stopAll(); c.resolve(); }

    @PluginMethod public void seek(PluginCall call) {
        PlayerService s = PlayerService.inst;
        if (s != null)
            s.seek((int) Math.round(call.getDouble("position", 0.0) * 1000));
        call.resolve();
    }

    @PluginMethod public void setRepeat(PluginCall call) {
        PlayerService.repeat = call.getBoolean("repeat", false);
        call.resolve();
    }

    /**
     * Parse failures are swallowed, so the call resolves with whatever fields were added before
     * the error.
     */
    @PluginMethod public void getState(PluginCall call) {
        PlayerService s = PlayerService.inst;
        JSObject o = new JSObject();
        try {
            if (s != null) {
                // Replaces the empty object with the service's state, so "active" is set here only
                // when there is no instance.
                o = JSObject.fromJSONObject(s.state());
            } else o.put("active", false);
            // always include saved positions
            o.put("saved", JSObject.fromJSONObject(
                new JSONObject(PlayerService.prefs(getContext()).getString("pos", "{}"))));
            // "last" is added only when that preference has been saved.
            String lj = PlayerService.prefs(getContext()).getString("last", null);
            if (lj != null) o.put("last", JSObject.fromJSONObject(new JSONObject(lj)));
        } catch (Exception e) { }
        call.resolve(o);
    }

    /** Adopt positions from the web for sessions not yet stored natively. */
    @PluginMethod public void syncPositions(PluginCall call) {
        try {
            JSObject src = call.getObject("positions", new JSObject());
            JSONObject cur = new JSONObject(PlayerService.prefs(getContext()).getString("pos", "{}"));
            JSONArray names = src.names();
            if (names != null) for (int i = 0; i < names.length(); i++) {
                String k = names.getString(i);
                if (!cur.has(k)) cur.put(k, src.getInt(k));
            }
            // apply writes asynchronously, so the call may resolve before the data reaches
            // storage.
            PlayerService.prefs(getContext()).edit().putString("pos", cur.toString()).apply();
        } catch (Exception ignore) { }
        call.resolve();
    }
}
