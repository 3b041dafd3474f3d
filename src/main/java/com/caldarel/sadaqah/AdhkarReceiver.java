/*
 * Runs a repeating dhikr cycle from the "adhkar" preferences: each firing picks the next item from
 * cfg.items in round-robin order and hands its text and audio to AdhkarService, then re-arms
 * itself with schedule. A "test" broadcast skips the enabled check, the quiet check and the
 * re-arm. The "idx" counter and the JSON "cfg" share one preferences file.
 */
package com.caldarel.sadaqah;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * دورة أذكار: تُعيد جدولة نفسها بعد المدة المضبوطة، وعند الحلول تختار ذكراً بالتدوير
 * (idx يزيد في كل مرة) لتطلقه عبر AdhkarService (إشعار+صوت+تراكب).
 */
public class AdhkarReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        try {
            JSONObject cfg = new JSONObject(ctx.getSharedPreferences("adhkar", Context.MODE_PRIVATE).getString("cfg", "{}"));
            boolean test = intent.getBooleanExtra("test", false);
            // Disabled config ends the cycle here without rescheduling. A test fire still
            // proceeds.
            if (!cfg.optBoolean("on") && !test) return;
            // وقت الهدوء: تخطَّ هذا الذكر وأعد الجدولة
            if (!test) {
                long skip = Quiet.endIfQuiet(ctx);
                // A positive value from Quiet.endIfQuiet skips this dhikr but still re-arms, so
                // the cycle continues after quiet time.
                if (skip > 0L) { schedule(ctx); return; }
            }
            JSONArray items = cfg.optJSONArray("items");
            if (items != null && items.length() > 0) {
                SharedPreferences sp = ctx.getSharedPreferences("adhkar", Context.MODE_PRIVATE);
                // The stored value never exceeds the item count. For example, with 5 items and
                // stored 7 it picks index 2 and stores 3. Shrinking the list is handled by the
                // modulo.
                int idx = sp.getInt("idx", 0) % items.length();
                sp.edit().putInt("idx", idx + 1).apply();
                JSONObject it = items.getJSONObject(idx);
                Intent svc = new Intent(ctx, AdhkarService.class)
                        .putExtra("t", it.getString("t"))
                        .putExtra("a", it.optString("a"))
                        .putExtra("audio", cfg.optBoolean("audio", true))
                        .putExtra("overlay", cfg.optBoolean("overlay", true));
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(svc);
                    else ctx.startService(svc);
                } catch (Exception e) {
                    // If the service cannot be started from the background, the text still appears
                    // as a plain notification, without audio or overlay.
                    AdhkarService.notifyOnly(ctx, it.getString("t")); // شبكة أمان إن تعذّر العرض
                }
            }
            if (!test) schedule(ctx);
        } catch (Exception ignore) {}
    }

    /** يجدول الذكر التالي بعد المدة المضبوطة، أو يلغيه إن كانت الأذكار معطّلة. */
    static void schedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, AdhkarReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 500, i,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            JSONObject cfg = new JSONObject(ctx.getSharedPreferences("adhkar", Context.MODE_PRIVATE).getString("cfg", "{}"));
            if (!cfg.optBoolean("on")) { am.cancel(pi); return; }
            // "mins" takes priority. Otherwise "hours" times 60 is used, defaulting to 180
            // minutes. For example, hours 0.5 gives 30 minutes, which is 1,800,000 ms.
            double mins = cfg.has("mins") ? cfg.optDouble("mins", 180) : cfg.optDouble("hours", 3) * 60.0;
            if (mins < 1) mins = 1;
            long at = System.currentTimeMillis() + (long) (mins * 60_000L);
            // On API 31+ without exact-alarm permission it falls back to an inexact alarm, which
            // the system may delay. Both branches replace the one alarm at request code 500.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception ignore) {}
    }
}
