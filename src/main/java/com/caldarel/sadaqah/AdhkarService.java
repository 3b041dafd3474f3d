/*
 * Shows one dhikr at a time as a foreground notification, an optional overlay card drawn over
 * other apps, and an optional recitation, then removes all of it. Each onStartCommand posts the
 * notification, tears down any previous card, player and timeout, builds the new ones, and arms a
 * timeout. dismiss is reached from the timeout, the close button, playback end or a playback
 * error. It slides the card out before stopSelf, and onDestroy then releases the card and player.
 * notifyOnly is the notification-only path for callers that cannot start the service.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * يُظهر تراكب أذكار (SYSTEM_ALERT_WINDOW) أعلى الشاشة، ويُشغّل
 * التسجيل الصوتي للذكر من الأصول (assets/www) أو رابط خارجي.
 * يختفي تلقائياً بعد مدة، ويُغلَق بضغطة على X.
 */
public class AdhkarService extends Service {
    /**
     * Notification channel id shared by the foreground notification and notifyOnly.
     */
    static final String CHANNEL_ID = "adhkar";
    /**
     * Set only in showOverlay, so it is non-null whenever overlay is non-null.
     */
    WindowManager windowManager;
    /**
     * The card currently added to the window manager, or null if none is shown.
     */
    View overlay;
    MediaPlayer player;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards dismiss so the timeout, close tap and playback callbacks cannot run the exit
     * animation or stopSelf twice. It is never cleared.
     */
    boolean closing = false;

    /**
     * Uses id 7001, the same as the foreground notification, so either one replaces the other
     * instead of adding a second.
     */
    static void notifyOnly(Context ctx, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "الأذكار", NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_ID) : new Notification.Builder(ctx);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder)
         .setContentTitle("أذكار").setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text))
         .setAutoCancel(true)
         .setContentIntent(PendingIntent.getActivity(ctx, 0,
                 new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        nm.notify(7001, b.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String text = intent.getStringExtra("t");
        String audio = intent.getStringExtra("a");

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "الأذكار", NotificationManager.IMPORTANCE_DEFAULT));
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder)
         .setContentTitle("أذكار").setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text));
        // startForeground can throw on Android 12+ if this service was started while the app is
        // in the background (ForegroundServiceStartNotAllowedException) — catch it so a scheduled
        // dhikr broadcast never hard-kills the app.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media-playback type on API 29+ must match the service's manifest
                // declaration, or startForeground throws and the service stops.
                startForeground(7001, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(7001, b.build());
            }
        } catch (Exception e) { stopSelf(); return START_NOT_STICKY; }

        // A new dhikr replaces the card, recitation and timeout of one still shown.
        handler.removeCallbacksAndMessages(null);
        // Removal errors are ignored so a stale card cannot block the new one. The reference is
        // cleared either way.
        try { if (overlay != null) windowManager.removeView(overlay); } catch (Exception ignore) {}
        overlay = null;
        try { if (player != null) player.release(); } catch (Exception ignore) {}

        // أظهر النص (يتطلب إذن "الظهور فوق التطبيقات")؛ عند عدم منحه الإذن يُؤمَّن
        // الذكر على الأقل عبر الإشعار الذي ظهر أعلاه.
        if (intent.getBooleanExtra("overlay", true)
                && Settings.canDrawOverlays(this)) {
            // Without overlay permission or with the overlay option off, the foreground
            // notification posted above is the only visible form.
            showOverlay(text);
        }

        // استمع للتسجيل الصوتي (الأصول أو رابط خارجي)
        long ttl = 12000;
        // Audio is skipped when the option is off or the item has no "a" path.
        if (intent.getBooleanExtra("audio", true) && audio != null && audio.length() > 0) {
            try {
                player = new MediaPlayer();
                // A "www/" prefix is read from the APK assets through a file descriptor. Any other
                // value goes straight to setDataSource as a path or URI string.
                if (audio.startsWith("www/")) {
                    AssetFileDescriptor afd = getAssets().openFd(audio);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    player.setDataSource(audio);
                }
                player.setOnPreparedListener(pp -> pp.start());
                player.setOnCompletionListener(pp -> dismiss());
                player.setOnErrorListener((pp, w, e) -> { dismiss(); return true; });
                player.prepareAsync();
                // Reached only if setup did not throw. The timeout then grows from 12 s to 120 s,
                // and playback end or an error usually dismisses sooner.
                ttl = 120000; // التراكب يبقى حتى تنتهي التلاوة
            } catch (Exception ignore) {}
        }
        // The timeout always applies, even with no card and no audio, so the service never stays
        // in the foreground indefinitely.
        handler.postDelayed(this::dismiss, ttl);
        return START_NOT_STICKY;
    }

    /**
     * With a card present, stopSelf is deferred to the end of a 260 ms slide-out. Otherwise, or if
     * animating throws, it stops at once.
     */
    void dismiss() {
        if (closing) return;
        closing = true;
        try {
            if (overlay != null) {
                // Slides the card past the right edge by its width plus 80 px while fading it.
                overlay.animate().translationX(overlay.getWidth() + 80).alpha(0.2f)
                        .setDuration(260).withEndAction(this::stopSelf).start();
                return;
            }
        } catch (Exception ignore) {}
        stopSelf();
    }

    /**
     * Any failure, such as a missing overlay permission at addView, leaves overlay null, and the
     * dhikr continues with the notification and audio only.
     */
    void showOverlay(String text) {
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            float d = getResources().getDisplayMetrics().density;
            // W is the screen width in pixels. The card is 24 dp narrower, for example 1080 - 72 =
            // 1008 px at density 3.
            int W = getResources().getDisplayMetrics().widthPixels;

            // بطاقة زجاجية بتدرّج زمردي + حدّ ذهبي
            GradientDrawable bg = new GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    new int[]{ Color.parseColor("#F00A4D44"), Color.parseColor("#F01B8A74") });
            bg.setCornerRadius(22 * d);
            bg.setStroke((int) (1.5f * d), Color.parseColor("#C9A24A"));

            FrameLayout card = new FrameLayout(this);
            card.setBackground(bg);
            card.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            card.setPadding((int)(18*d),(int)(16*d),(int)(18*d),(int)(18*d));
            card.setElevation(12 * d);

            TextView tv = new TextView(this);
            tv.setText(text);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(19);
            tv.setLineSpacing(0, 1.4f);
            tv.setMaxLines(9);
            // Left padding of 34 dp keeps the text clear of the 30 dp close button placed at the
            // top-left.
            tv.setPadding((int)(34*d), 0, 0, 0);
            card.addView(tv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

            // زر إغلاق دائري
            TextView close = new TextView(this);
            close.setText("✕");
            close.setTextColor(Color.parseColor("#F0DFA8"));
            close.setTextSize(15);
            close.setGravity(Gravity.CENTER);
            GradientDrawable cb = new GradientDrawable();
            cb.setShape(GradientDrawable.OVAL);
            cb.setColor(Color.parseColor("#55000000"));
            cb.setStroke((int)(1*d), Color.parseColor("#C9A24A"));
            close.setBackground(cb);
            close.setOnClickListener(v -> dismiss());
            FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams((int)(30*d),(int)(30*d));
            // LEFT is absolute, so the button stays on the left even though the card is laid out
            // right-to-left.
            clp.gravity = Gravity.TOP | Gravity.LEFT;
            card.addView(close, clp);

            // FLAG_NOT_FOCUSABLE lets touches outside the card and key input go to the app
            // underneath. TYPE_APPLICATION_OVERLAY is required on API 26+.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    W - (int)(24*d), WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    android.graphics.PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // An offset in raw pixels below the top edge, not scaled by density.
            lp.y = 120;
            // يظهر من الحافة اليمنى
            card.setTranslationX(W);
            // The card starts off-screen to the right and faded. The animation below slides it
            // into place over 320 ms.
            card.setAlpha(0.3f);

            // overlay is assigned only after addView succeeds, so later removeView calls only
            // target a card that was actually added.
            windowManager.addView(card, lp);
            overlay = card;
            card.animate().translationX(0).alpha(1f).setDuration(320)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
        } catch (Exception ignore) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Releases whatever dismiss or a replacing start left behind. Each step is guarded so one
        // failure does not skip the other.
        try { if (overlay != null) windowManager.removeView(overlay); } catch (Exception ignore) {}
        try { if (player != null) player.release(); } catch (Exception ignore) {}
        super.onDestroy();
    }
}
