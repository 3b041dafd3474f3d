/*
 * Plays one adhan audio URI as a foreground media service and stops itself when playback ends,
 * fails, is cut off or is stopped. Callers use start(), which packs the URI, duration and title
 * into the intent. Each onStartCommand first posts a notification with a stop action that
 * re-enters this same service, then enters the foreground, then prepares a MediaPlayer. The player
 * and the main-thread handler are shared fields. A newer start or onDestroy releases the player
 * and clears the handler's pending cutoff. Except in preview, natural completion or the cutoff
 * hands off to AdhanReceiver.postDua before stopping.
 */
package com.caldarel.sadaqah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground service છે: અહીં Adhan વાસ્તવમાં વાગે છે. Receiver ફક્ત આ service start કરે છે.
 * એક notification દેખાય છે જેમાં "બંધ કરો" બટન છે. ખતમ થાય એટલે service જાતે બંધ થાય છે.
 */
public class AdhanPlayService extends Service {
    static final String CHANNEL_ID = "adhanplay";
    MediaPlayer player;
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Requires API 26+ to use startForegroundService, because a background start would otherwise
     * be refused there. Failures are swallowed, so a blocked start only means no sound. A null
     * title falls back to a fixed default.
     */
    static void start(Context ctx, String uri, int durationSec, String title) {
        Intent i = new Intent(ctx, AdhanPlayService.class)
                .putExtra("u", uri)
                .putExtra("s", durationSec)
                .putExtra("t", title != null ? title : "الأذان");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception ignore) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart the service with a null intent.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // The notification's stop action sends this extra. stopSelf then runs onDestroy, which
        // releases the player and the cutoff.
        if (intent.getBooleanExtra("stop", false)) { stopSelf(); return START_NOT_STICKY; }

        // Preview is detected only by the title extra matching one fixed string. It suppresses the
        // dua notification but changes nothing else.
        boolean preview = "معاينة الأذان".equals(intent.getStringExtra("t"));
        String uri = intent.getStringExtra("u");
        final int secs = intent.getIntExtra("s", 0);
        String title = intent.getStringExtra("t");

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "تشغيل الأذان", NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        Intent stopI = new Intent(this, AdhanPlayService.class).putExtra("stop", true);
        // The fixed request code 9 with FLAG_UPDATE_CURRENT means every start reuses one stop
        // PendingIntent rather than creating a new one.
        PendingIntent sp = PendingIntent.getService(this, 9, stopI,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setContentTitle(title)
         .setContentText("اضغط إيقاف لإنهاء الأذان")
         .addAction(new Notification.Action.Builder(null, "إيقاف", sp).build());

        // startForeground can throw on Android 12+ if this service was started while the app is
        // in the background (ForegroundServiceStartNotAllowedException) — fully try-wrap.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29+ the media-playback type is passed. It must agree with the type
                // declared for this service in the manifest, or startForeground throws and the
                // catch below stops the service.
                startForeground(7002, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(7002, b.build());
            }
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }

        try {
            // A second start while playing replaces the earlier player and its pending cutoff
            // instead of mixing two sounds.
            handler.removeCallbacksAndMessages(null);
            if (player != null) player.release();
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setDataSource(this, Uri.parse(uri));
            // Playback starts only once async preparation finishes. A positive duration adds a
            // hard cutoff, for example s=90 posts the stop 90,000 ms later. With 0 or less the
            // clip simply plays to its end.
            player.setOnPreparedListener(pp -> {
                pp.start();
                if (secs > 0) handler.postDelayed(() -> {
                    if (!preview) AdhanReceiver.postDua(AdhanPlayService.this);
                    stopSelf();
                }, secs * 1000L);
            });
            // Natural completion posts the dua, unless previewing, and stops the service. When the
            // cutoff fires first, this listener never runs because stopSelf releases the player.
            player.setOnCompletionListener(pp -> { if (!preview) AdhanReceiver.postDua(AdhanPlayService.this); stopSelf(); });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener, and no dua is posted after a failure.
            player.setOnErrorListener((pp, w, e) -> { stopSelf(); return true; });
            player.prepareAsync();
        } catch (Exception e) { stopSelf(); }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the pending cutoff so it cannot call postDua or stopSelf after the service is
        // gone.
        handler.removeCallbacksAndMessages(null);
        try { if (player != null) player.release(); } catch (Exception ignore) {}
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
