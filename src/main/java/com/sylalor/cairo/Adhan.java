/*
 * Keeps the adhan schedule as a JSON array string under the "items" key of a private preferences
 * file, and drives a single AlarmManager alarm from it. Callers store a list with save. arm then
 * picks the earliest future item through next, which also prunes old entries, and sets one alarm
 * whose broadcast carries that item's time. When the alarm fires, take removes the matching item
 * so arm can move on to the following one. Every read goes back to preferences, so the stored
 * array is the only shared state.
 */
package com.sylalor.cairo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** تخزين مواعيد الأذان ووضع أقرب منبّه دقيق. */
final class Adhan {
    static final String PREFS = "muslim_adhan";
    static final String ACTION_FIRE = "com.sylalor.cairo.ADHAN_FIRE";
    static final int REQ = 7001;

    private Adhan() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONArray items(Context ctx) {
        try {
            // Corrupt or non-array stored text gives an empty list instead of an exception, so a
            // bad value behaves as "nothing scheduled".
            return new JSONArray(prefs(ctx).getString("items", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    static void save(Context ctx, JSONArray arr) {
        prefs(ctx).edit().putString("items", arr.toString()).apply();
    }

    /** يحذف المواعيد التي لا تتجاوز الحد المعطى ويُعيد الباقي. */
    static JSONArray prune(Context ctx, long cutoff) {
        JSONArray arr = items(ctx);
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            // Entries without an "at" read as 0 and are dropped, and the filtered list is written
            // back, so pruning is persistent.
            if (it != null && it.optLong("at") > cutoff) out.put(it);
        }
        save(ctx, out);
        return out;
    }

    /** أقرب موعد لم يحدث بعد، أو null. */
    static JSONObject next(Context ctx) {
        long now = System.currentTimeMillis();
        // The cutoff is one minute in the past. An item due 30 seconds ago stays in storage, where
        // take can still match it, but the loop skips it because it is not after now.
        JSONArray arr = prune(ctx, now - 60_000L);
        JSONObject best = null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null || it.optLong("at") <= now) continue;
            if (best == null || it.optLong("at") < best.optLong("at")) best = it;
        }
        return best;
    }

    /**
     * The request code and action are fixed, and extras do not count when Android matches
     * PendingIntents, so every call refers to the same alarm slot. FLAG_UPDATE_CURRENT swaps in
     * the new "at" extra, and the zero passed by arm still cancels whatever is armed.
     */
    static PendingIntent firePI(Context ctx, long at) {
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flag |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx, REQ,
                new Intent(ctx, AdhanReceiver.class).setAction(ACTION_FIRE).putExtra("at", at),
                flag);
    }

    /** يضع منبهاً دقيقاً واحداً لأقرب موعد (أو يلغي إن لم يوجد). */
    static void arm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        JSONObject nx = next(ctx);
        if (nx == null) {
            am.cancel(firePI(ctx, 0));
            return;
        }
        long at = nx.optLong("at");
        PendingIntent pi = firePI(ctx, at);
        // Without the exact-alarm permission on Android 12 and later, this falls back to an
        // inexact alarm, which on 23 and later may still fire while the device is idle.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            // بلا إذن المنبّه الدقيق: منبّه غير دقيق
            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, at, pi);
                }
            } catch (SecurityException e) {
                if (Build.VERSION.SDK_INT >= 23) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, at, pi);
                }
            }
            return;
        }
        try {
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= 23) flag |= PendingIntent.FLAG_IMMUTABLE;
            PendingIntent show = PendingIntent.getActivity(ctx, REQ + 1,
                    ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()), flag);
            // setAlarmClock sets an exact alarm that the system shows as the upcoming alarm clock.
            // Tapping it opens the launch activity through request code REQ + 1, which is kept
            // separate from the fire intent.
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), pi);
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= 23) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, at, pi);
            }
        }
    }

    /** يأخذ الموعد المطابق ويحذفه مع المواعيد المنقضية. */
    static JSONObject take(Context ctx, long at) {
        JSONArray arr = items(ctx);
        JSONArray out = new JSONArray();
        JSONObject found = null;
        long now = System.currentTimeMillis();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            long t = it.optLong("at");
            // Matching allows a difference of up to 999 ms: a stored 1000500 against an extra of
            // 1000000 differs by 500 and matches. Only the first match is taken, and later
            // duplicates fall through to the age test.
            if (found == null && Math.abs(t - at) < 1000) {
                found = it;
            } else if (t > now - 60_000L) {
                out.put(it);
            }
        }
        save(ctx, out);
        return found;
    }
}
