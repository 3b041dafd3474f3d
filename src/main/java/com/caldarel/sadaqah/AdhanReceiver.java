/*
 * Posts the prayer-time notification when an alarm fires, then either starts AdhanPlayService with
 * the stored sound or, with no sound set, schedules a dua notification about three minutes later.
 * scheduleAll turns the saved JSON list of prayer times into alarm-clock alarms that target this
 * same receiver. Alarms carry the prayer name in extra "n". The delayed dua alarm carries extra
 * "dua" and goes to postDua. Sound and dua settings live in the "adhansnd" preferences, and the
 * schedule lives in "adhan".
 */
package com.caldarel.sadaqah;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdhanReceiver extends BroadcastReceiver {
    static final String CHANNEL_ID = "adhan";

    /**
     * Shared by the delayed-dua alarm and by AdhanPlayService once playback finishes. Any
     * exception is swallowed, so a failure here only means no dua notification.
     */
    static void postDua(Context ctx) {
        try {
            // A missing "dua" setting counts as enabled. This same default is used in onReceive.
            if (!ctx.getSharedPreferences("adhansnd", Context.MODE_PRIVATE).getBoolean("dua", true)) return;
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel("duaafter", "دعاء بعد الأذان", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(ctx, "duaafter") : new Notification.Builder(ctx);
            final String dua = "اللهم رب هذه الدعوة التامة والصلاة القائمة، آتِ محمدًا الوسيلة والفضيلة، وابعثه مقامًا محمودًا الذي وعدته (رواه البخاري)";
            PendingIntent open = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
             .setContentTitle("دعاء بعد الأذان")
             .setContentText(dua)
             .setStyle(new Notification.BigTextStyle().bigText(dua))
             .setContentIntent(open).setAutoCancel(true);
            // Fixed id 7003, so a newer dua notification replaces an older one instead of
            // stacking.
            nm.notify(7003, b.build());
        } catch (Exception ignore) {}
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // الدعاء بعد الأذان (فجوة زمنية)
        if (intent.getBooleanExtra("dua", false)) { postDua(ctx); return; }

        // n is the prayer name set by scheduleAll. It may be null if another sender omits it, and
        // then it shows as text in the title.
        String n = intent.getStringExtra("n");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "مواقيت الصلاة",
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(ch);
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_ID) : new Notification.Builder(ctx);
        PendingIntent open = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setContentTitle("حان الآن موعد صلاة " + n)
         .setContentText("حيّ على الصلاة")
         .setContentIntent(open)
         .setAutoCancel(true);
        // A time-derived id lets prayer notifications stack. For example 1,700,000,123,456 %
        // 100000 gives 23456. Two alarms whose times differ by an exact multiple of 100 seconds
        // would share an id.
        nm.notify((int) (System.currentTimeMillis() % 100000), b.build());

        // الفجر يستخدم صوتاً مستقلاً إن ضُبط
        try {
            SharedPreferences sp = ctx.getSharedPreferences("adhansnd", Context.MODE_PRIVATE);
            String uri = sp.getString("uri", "");
            // For one specific prayer name, a non-empty "furi" replaces the general "uri". Other
            // names always use "uri".
            if ("الفجر".equals(n) && sp.getString("furi", "").length() > 0) uri = sp.getString("furi", "");
            // An empty URI means no sound. The dua is then timed by its own alarm instead of
            // following playback.
            if (uri.length() > 0) {
                // Play via a foreground service.
                AdhanPlayService.start(ctx, uri, sp.getInt("secs", 0), "حان الآن موعد صلاة " + n);
            } else if (sp.getBoolean("dua", true)) {
                // بدون صوت: بعد ~3 دقائق دعاء بعد الأذان
                AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                // RTC does not wake the device, so the dua may arrive later than three minutes if
                // the phone is asleep. Request code 999 with FLAG_UPDATE_CURRENT keeps at most one
                // pending dua alarm.
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 3 * 60_000L,
                        PendingIntent.getBroadcast(ctx, 999,
                                new Intent(ctx, AdhanReceiver.class).putExtra("dua", true),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Reads "list" as a JSON array of objects with "t", epoch milliseconds compared against
     * currentTimeMillis, and "n", the name. Any parse or alarm error aborts the rest silently.
     */
    static void scheduleAll(Context ctx) {
        try {
            JSONArray a = new JSONArray(ctx.getSharedPreferences("adhan", Context.MODE_PRIVATE).getString("list", "[]"));
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            long now = System.currentTimeMillis();
            // ألغِ التنبيهات السابقة أولاً
            for (int q = 0; q < 48; q++) {
                // These bare intents match the scheduled ones because PendingIntent matching
                // ignores extras. Request codes 1000 to 1047 are cleared before rescheduling.
                Intent i = new Intent(ctx, AdhanReceiver.class);
                am.cancel(PendingIntent.getBroadcast(ctx, 1000 + q, i,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                long t = o.getLong("t");
                String name = o.getString("n");
                Intent i2 = new Intent(ctx, AdhanReceiver.class).putExtra("n", name);
                // The request code is 1000 plus the list position, so entry 0 uses 1000, and
                // rescheduling replaces by position.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, i + 1000, i2,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // تخطَّ مواقيت الماضي
                if (t > now) {
                    // setAlarmClock: fires even in Doze/battery-saver
                    PendingIntent show = PendingIntent.getActivity(ctx, 0,
                            new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
                    // The alarm-clock info points at MainActivity as the screen the system opens
                    // for the upcoming alarm. The broadcast pi is what actually fires at time t.
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, show), pi);
                } else {
                    // A time at or before now is never scheduled, and any alarm left at that slot
                    // is removed.
                    am.cancel(pi); // يلغي تنبيهاً قديماً
                }
            }
        } catch (Exception ignore) {}
    }
}
