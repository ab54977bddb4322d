/*
 * Exposes the native adhan machinery to the web layer as a Capacitor plugin named "Adhan".
 * schedule validates and stores the whole list of prayer items, then arms the next alarm through
 * Adhan. status reports the device conditions that decide whether those alarms arrive on time,
 * together with the next stored time. stop and test talk straight to AdhanService, while
 * fixBattery and openAppSettings only open system settings screens for the user.
 */
package com.sylalor.cairo;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

/** الجسر من واجهة الويب إلى نظام الأذان الأصلي. */
@CapacitorPlugin(name = "Adhan")
public class AdhanPlugin extends Plugin {

    /** يستقبل المواعيد [{at,title,body,voice}] ويضع أقربها. */
    @PluginMethod
    public void schedule(PluginCall call) {
        // A missing "items" array counts as an empty list, which clears the schedule and cancels
        // the alarm.
        JSArray arr = call.getArray("items", new JSArray());
        JSONArray out = new JSONArray();
        // Any element without a numeric "at" throws here and rejects the whole call before
        // anything is saved, so the previous schedule stays as it was.
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.getJSONObject(i);
                JSONObject x = new JSONObject();
                x.put("at", it.getLong("at"));
                x.put("title", it.optString("title"));
                x.put("body", it.optString("body"));
                // Only these four keys are copied. "voice" defaults to "qatami", and a missing
                // title or body becomes an empty string.
                x.put("voice", it.optString("voice", "qatami"));
                out.put(x);
            }
        } catch (Exception e) {
            call.reject("bad items", e);
            return;
        }
        Context ctx = getContext();
        // The new list replaces the stored one instead of merging with it. arm must run after save
        // so that it reads the new items.
        Adhan.save(ctx, out);
        Adhan.arm(ctx);
        JSObject r = new JSObject();
        // count is the number of items accepted, past times included. With three items, one of
        // them an hour old, count is 3, but the next call below prunes storage down to two.
        r.put("count", out.length());
        JSONObject nx = Adhan.next(ctx);
        if (nx != null) r.put("next", nx.optLong("at"));
        call.resolve(r);
    }

    /** إيقاف الأذان الجاري يدوياً. */
    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        try {
            // Sent as a plain startService with ACTION_STOP. Any failure is swallowed and the call
            // still resolves, so the web side never sees an error.
            ctx.startService(new Intent(ctx, AdhanService.class)
                    .setAction(AdhanService.ACTION_STOP));
        } catch (Exception ignore) {}
        call.resolve();
    }

    /** تجربة: تُشغّل الأذان مباشرة ثم تقف من تلقاء نفسها. */
    @PluginMethod
    public void test(PluginCall call) {
        Context ctx = getContext();
        // Plays at once with fixed texts and the requested voice, which defaults to "qatami". The
        // stored schedule and the alarm are left untouched.
        Intent i = new Intent(ctx, AdhanService.class)
                .putExtra("title", "تجربة الأذان")
                .putExtra("body", "هكذا سيُسمع الأذان في وقت الصلاة")
                .putExtra("voice", call.getString("voice", "qatami"));
        try {
            ContextCompat.startForegroundService(ctx, i);
            call.resolve();
        } catch (Exception e) {
            call.reject("cannot start", e);
        }
    }

    /** الحالة: إعفاء البطارية، المنبّه الدقيق، الشركة المصنّعة، أقرب موعد. */
    @PluginMethod
    public void status(PluginCall call) {
        Context ctx = getContext();
        JSObject r = new JSObject();
        // Both flags default to true because Android below 6 has no battery optimisation and
        // Android below 12 has no exact-alarm permission to lack.
        boolean battery = true, exact = true;
        if (Build.VERSION.SDK_INT >= 23) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            battery = pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        }
        if (Build.VERSION.SDK_INT >= 31) {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            exact = am != null && am.canScheduleExactAlarms();
        }
        r.put("battery", battery);
        r.put("exact", exact);
        // The manufacturer is lowercased so the web side can compare it directly, and a null value
        // becomes "".
        r.put("maker", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase());
        JSONObject nx = Adhan.next(ctx);
        if (nx != null) r.put("next", nx.optLong("at"));
        call.resolve(r);
    }

    /** يفتح نافذة «أطلق للتطبيق عدم تقييد البطارية». */
    @PluginMethod
    public void fixBattery(PluginCall call) {
        Context ctx = getContext();
        try {
            // On Android below 6 nothing is opened and the call simply resolves.
            if (Build.VERSION.SDK_INT >= 23) {
                Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + ctx.getPackageName()));
                // NEW_TASK is required when the context starting the activity is not itself an
                // activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
            }
            call.resolve();
        } catch (Exception e) {
            // عند الفشل نفتح صفحة التطبيق
            try {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                call.resolve();
            } catch (Exception e2) {
                call.reject("cannot open settings", e2);
            }
        }
    }

    /** يفتح صفحة إعدادات التطبيق نفسها. */
    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("cannot open settings", e);
        }
    }
}
