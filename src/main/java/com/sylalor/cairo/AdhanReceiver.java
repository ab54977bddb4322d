/*
 * Handles the alarm broadcasts set by Adhan. A fire action takes the due item out of storage and
 * re-arms the following one. It then starts AdhanService to play the chosen voice, or posts a
 * plain high-priority notification when the voice is "tone" or the service cannot start. Any other
 * action only re-arms. Items already taken, or more than ten minutes late, produce nothing.
 */
package com.sylalor.cairo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (!Adhan.ACTION_FIRE.equals(intent.getAction())) {
            // أي إجراء آخر: أعِد وضع المنبّه فقط
            Adhan.arm(ctx);
            return;
        }
        // A missing extra gives 0, which matches no real item, so take returns null and nothing
        // plays.
        long at = intent.getLongExtra("at", 0);
        // Taking the item before arming removes it from storage, so arm cannot select it again.
        JSONObject item = Adhan.take(ctx, at);
        Adhan.arm(ctx); // جدول الموعد التالي فوراً
        if (item == null) return;              // نُفِّذ سابقاً
        // 10 * 60_000 ms is ten minutes. A broadcast delivered at 12:11 for a 12:00 item is
        // dropped silently, even though the item has already been removed.
        if (System.currentTimeMillis() - at > 10 * 60_000L) return; // موغل في التأخر

        String title = item.optString("title", "حان الآن موعد الصلاة");
        String body = item.optString("body", "");
        String voice = item.optString("voice", "qatami");

        // وضع «نغمة»: إشعار صوتي فقط بلا خدمة
        if (!"tone".equals(voice)) {
            Intent svc = new Intent(ctx, AdhanService.class)
                    .putExtra("title", title).putExtra("body", body).putExtra("voice", voice);
            try {
                ContextCompat.startForegroundService(ctx, svc);
                return;
            } catch (Exception ignore) {
                // يُسقط إلى الإشعار
            }
        }
        // Channel ids follow the voice, such as "adhan-tarouti", so each voice gets its own
        // channel, and tone uses "adhan-tone".
        notifyPlain(ctx, title, body, "tone".equals(voice) ? "adhan-tone" : ("adhan-" + voice));
    }

    /** إشعار صوتي عالي الأولوية كاحتياط/للنغمة. */
    @SuppressWarnings("deprecation")
    static void notifyPlain(Context ctx, String title, String body, String channelId) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel is created only once. After that the system keeps its importance and sound, so
        // changing them here would not affect existing installs.
        if (Build.VERSION.SDK_INT >= 26 && nm != null
                && nm.getNotificationChannel(channelId) == null) {
            NotificationChannel c = new NotificationChannel(channelId,
                    "مواعيد الصلاة", NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(c);
        }
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flag |= PendingIntent.FLAG_IMMUTABLE;
        NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(AdhanService.icon(ctx))
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, 7010, open, flag));
        try {
            // The fixed id 7010 means each newer plain notification replaces the previous one.
            NotificationManagerCompat.from(ctx).notify(7010, n.build());
        } catch (SecurityException ignore) {
            // لا إذن بالإشعارات
        }
    }
}
