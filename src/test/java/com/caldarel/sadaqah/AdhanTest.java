/*
 * Robolectric tests of the adhan flow, driven through the shared Host helpers. Prayer lists stored
 * in the "adhan" prefs become alarm clocks. A fired alert starts AdhanPlayService with the
 * configured sound. With no sound set, it posts a notification and, if enabled, sets a dua alarm
 * three minutes later. The play helper registers a fake track length, so the service's natural
 * end, cutoff and stop action can be checked by advancing the main looper.
 */
package com.caldarel.sadaqah;

import static com.caldarel.sadaqah.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    static final String SOUND = "file:///sdcard/adhan.mp3";
    /**
     * Captured once, so the stored prayer times and the expected trigger times share the same
     * base.
     */
    final long now = System.currentTimeMillis();

    void alert(String prayer) {
        // An explicit broadcast carrying the prayer name under "n", as the scheduled alarm
        // delivers it; Host.broadcast then runs the receiver.
        broadcast(new Intent(app(), AdhanReceiver.class).putExtra("n", prayer));
    }

    @Test
    public void scheduleSetsAnAlarmClockForEachFuturePrayerThatPostsItsAlert() throws Exception {
        // The past entry must be skipped, so only the two future prayers get alarms, ordered by
        // Host.alarms as +60 s then +120 s.
        prefs("adhan").putString("list", list(now - 60_000, "الفجر", now + 60_000, "الظهر", now + 120_000, "العصر")).commit();
        AdhanReceiver.scheduleAll(app());
        List<ScheduledAlarm> a = alarms();
        assertEquals(2, a.size());
        assertEquals(now + 60_000, a.get(0).getAlarmClockInfo().getTriggerTime());
        assertEquals(now + 120_000, a.get(1).getAlarmClockInfo().getTriggerTime());
        // Unparsable stored JSON must leave the two alarms already set in place rather than
        // clearing them.
        prefs("adhan").putString("list", "not json").commit();
        AdhanReceiver.scheduleAll(app());
        assertEquals(2, alarms().size());

        fire(a.get(1));
        Notification n = notifications().get(0);
        assertEquals("adhan", n.getChannelId());
        assertEquals("حان الآن موعد صلاة العصر", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), opens(n.contentIntent));
    }

    @Test
    public void alertPlaysTheSetSoundAndFajrItsOwn() {
        prefs("adhansnd").putString("uri", SOUND).putString("furi", "file:///sdcard/fajr.mp3").putInt("secs", 90).commit();
        alert("المغرب");
        Intent play = nextService();
        assertEquals(AdhanPlayService.class.getName(), play.getComponent().getClassName());
        assertEquals(SOUND, play.getStringExtra("u"));
        assertEquals(90, play.getIntExtra("s", 0));
        assertEquals("حان الآن موعد صلاة المغرب", play.getStringExtra("t"));
        alert("الفجر");
        assertEquals("file:///sdcard/fajr.mp3", nextService().getStringExtra("u"));
        // When a sound plays no dua alarm is set here; the dua comes from the service after
        // playback instead.
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void silentAlertBringsTheDuaThreeMinutesOnUnlessItIsOff() throws Exception {
        // With the dua switch off, neither the alert nor a direct postDua may schedule anything or
        // post notification 7003.
        prefs("adhansnd").putBoolean("dua", false).commit();
        alert("الظهر");
        AdhanReceiver.postDua(app());
        assertTrue(alarms().isEmpty());
        assertNull(notification(7003));

        prefs("adhansnd").putBoolean("dua", true).commit();
        alert("الظهر");
        // No sound URI is stored, so the alert must not start the play service.
        assertNull(nextService());
        List<ScheduledAlarm> a = alarms();
        assertEquals(1, a.size());
        // 180_000 ms is the three-minute delay; assertAbout allows for real time passing.
        assertAbout(now + 180_000, a.get(0).getTriggerAtMs());
        fire(a.get(0));
        assertTrue(notification(7003).extras.getString(Notification.EXTRA_TEXT).startsWith("اللهم رب هذه الدعوة"));
    }

    AdhanPlayService play(int secs, String title, int soundMs) {
        // Robolectric only plays sources it has media info for; soundMs becomes the fake track
        // length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(SOUND)), new MediaInfo(soundMs, 0));
        AdhanPlayService.start(app(), SOUND, secs, title);
        // Builds the service from the intent that start() queued, as the system would, with start
        // id 1.
        return Robolectric.buildService(AdhanPlayService.class, nextService()).create().startCommand(0, 1).get();
    }

    @Test
    public void playbackRunsToTheEndThenPostsTheDua() {
        ShadowService s = shadowOf(play(0, "حان الآن موعد صلاة العشاء", 60_000));
        assertEquals("إيقاف", s.getLastForegroundNotification().actions[0].title.toString());
        // With a 60 s track and no cutoff (0), the service must still run at 59 s and have stopped
        // by 61 s.
        idle(59_000);
        assertFalse(s.isStoppedBySelf());
        idle(2_000);
        assertTrue(s.isStoppedBySelf());
        assertNotNull(notification(7003));
    }

    @Test
    public void cutoffEndsPlaybackEarlyAndAPreviewPostsNoDua() {
        // A cutoff of 5 seconds ends the 60 s track once the looper passes 5 s, and still posts
        // the dua.
        ShadowService cut = shadowOf(play(5, "حان الآن موعد صلاة العشاء", 60_000));
        idle(5_100);
        assertTrue(cut.isStoppedBySelf());
        assertNotNull(notification(7003));

        // Cleared so the preview check below cannot see the dua posted by the cut-off run.
        app().getSystemService(NotificationManager.class).cancelAll();
        ShadowService preview = shadowOf(play(0, "معاينة الأذان", 10_000));
        idle(11_000);
        assertTrue(preview.isStoppedBySelf());
        assertNull(notification(7003));
    }

    @Test
    public void stopActionStopsPlayback() throws Exception {
        AdhanPlayService s = play(0, "حان الآن موعد صلاة العشاء", 60_000);
        shadowOf(s).getLastForegroundNotification().actions[0].actionIntent.send();
        // The stop action's pending intent queued a new start; delivering it as start id 2 must
        // stop the service.
        s.onStartCommand(nextService(), 0, 2);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
