/*
 * Robolectric tests of the timed dhikr reminders. A JSON config in the "adhkar" prefs holds the
 * switch, interval, audio and overlay flags and the item list. Each due broadcast to
 * AdhkarReceiver starts AdhkarService with the next item and re-arms a single alarm. The service
 * shows a card through the window manager when overlays are allowed, and plays an item's recording
 * when audio is on. It stops itself when the card is closed, the recording ends or a timeout
 * passes.
 */
package com.caldarel.sadaqah;

import static com.caldarel.sadaqah.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdhkarTest {
    /**
     * Three items, only the first with a recording path; four dues reach the third item and wrap
     * back to the first.
     */
    static final String ITEMS = "\"items\":[{\"t\":\"سبحان الله\",\"a\":\"/sdcard/a0.mp3\"},{\"t\":\"الحمد لله\"},{\"t\":\"الله أكبر\"}]";
    final long now = System.currentTimeMillis();

    /**
     * Wraps the given fields and ITEMS into one JSON object, so cfg must be comma-separated fields
     * without braces.
     */
    void config(String cfg) { prefs("adhkar").putString("cfg", "{" + cfg + "," + ITEMS + "}").commit(); }

    void due() { broadcast(new Intent(app(), AdhkarReceiver.class)); }

    @Test
    public void cycleShowsEachItemInTurnAndComesBackAfterItsInterval() {
        config("\"on\":true,\"mins\":30,\"audio\":false");
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            due();
            Intent svc = nextService();
            assertEquals(AdhkarService.class.getName(), svc.getComponent().getClassName());
            // Over four dues the items come in list order, and the fourth wraps to the first.
            shown[i] = svc.getStringExtra("t");
            if (i == 0) {
                assertEquals("/sdcard/a0.mp3", svc.getStringExtra("a"));
                // Each default is the opposite of the expected value, so the assert fails if the
                // extra is absent.
                assertFalse(svc.getBooleanExtra("audio", true));
                assertTrue(svc.getBooleanExtra("overlay", false));
            }
        }
        assertEquals("سبحان الله,الحمد لله,الله أكبر,سبحان الله", String.join(",", shown));
        // Each due replaces the previous alarm, leaving exactly one, 30 minutes after the last
        // due.
        assertEquals(1, alarms().size());
        assertAbout(now + 30 * 60_000L, alarms().get(0).getTriggerAtMs());
    }

    @Test
    public void intervalComesFromMinsElseHoursElseThreeHoursAndIsAtLeastAMinute() {
        // Expected results: hours 2 gives 120 minutes and no interval gives 180. Mins 0.2 wins
        // over hours 5 but is only 12 seconds, so it is raised to 1 minute.
        String[] cfgs = {"\"on\":true,\"hours\":2", "\"on\":true", "\"on\":true,\"mins\":0.2,\"hours\":5"};
        long[] mins = {120, 180, 1};
        for (int i = 0; i < cfgs.length; i++) {
            config(cfgs[i]);
            AdhkarReceiver.schedule(app());
            assertEquals(1, alarms().size());
            // The current time is read fresh on each pass because real time advances during the
            // loop.
            assertAbout(System.currentTimeMillis() + mins[i] * 60_000L, alarms().get(0).getTriggerAtMs());
        }
    }

    @Test
    public void offCancelsQuietSkipsAndATestShowsAnyway() throws Exception {
        config("\"on\":true");
        AdhkarReceiver.schedule(app());
        config("\"on\":false");
        due();
        assertNull(nextService());
        // Scheduling while off must cancel the alarm set above.
        AdhkarReceiver.schedule(app());
        assertTrue(alarms().isEmpty());

        // The "test" extra shows an item even while off, and must not set an alarm.
        broadcast(new Intent(app(), AdhkarReceiver.class).putExtra("test", true));
        assertEquals("سبحان الله", nextService().getStringExtra("t"));
        assertTrue(alarms().isEmpty());

        config("\"on\":true");
        // An adhan stored at now puts the due inside the quiet window: nothing is shown, but the
        // alarm is still re-armed.
        prefs("adhan").putString("list", list(now, "الظهر")).commit();
        due();
        assertNull(nextService());
        assertEquals(1, alarms().size());
    }

    @Test
    public void failedStartFallsBackToANotification() {
        config("\"on\":true");
        // Stands in for a system that refuses foreground-service starts from the background.
        ContextWrapper refusing = new ContextWrapper(app()) {
            @Override public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed in the background");
            }
        };
        // Called directly so the receiver gets the refusing context instead of the app.
        new AdhkarReceiver().onReceive(refusing, new Intent(app(), AdhkarReceiver.class));
        assertEquals("سبحان الله", notification(7001).extras.getString(Notification.EXTRA_TEXT));
    }

    ServiceController<AdhkarService> show(String cfg) {
        // Overlay permission is granted, so the service may add its card.
        ShadowSettings.setCanDrawOverlays(true);
        config(cfg);
        due();
        // Builds the service from the intent the due queued, as the system would start it.
        return Robolectric.buildService(AdhkarService.class, nextService()).create().startCommand(0, 1);
    }

    List<View> cards() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class))).getViews();
    }

    @Test
    public void cardShowsTheDhikrAndGoesOnClose() {
        ServiceController<AdhkarService> c = show("\"on\":true,\"audio\":false");
        assertEquals("سبحان الله", shadowOf(c.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, cards().size());
        ((ViewGroup) cards().get(0)).getChildAt(1).performClick();
        idle(300);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // Destroying the service must remove the card from the window manager.
        c.destroy();
        assertTrue(cards().isEmpty());
    }

    @Test
    public void withoutOverlayNoCardAndTheNotificationEndsAfterTwelveSeconds() {
        ServiceController<AdhkarService> c = show("\"on\":true,\"audio\":false,\"overlay\":false");
        assertTrue(cards().isEmpty());
        // With the overlay off, the notification alone lasts about twelve seconds: still running
        // at 11 s, stopped by 12.5 s.
        idle(11_000);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        idle(1_500);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void recitationKeepsTheCardUntilItEnds() {
        // A 30 s fake track for the first item, longer than the twelve-second timeout.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a0.mp3"), new MediaInfo(30_000, 0));
        ServiceController<AdhkarService> c = show("\"on\":true");
        assertEquals(1, cards().size());
        idle(20_000);
        // At 20 s the recording still plays, so the timeout must not have stopped the service.
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        idle(11_000);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void theNextDhikrReplacesACardAndRecitationStillShown() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a0.mp3"), new MediaInfo(30_000, 0));
        ServiceController<AdhkarService> c = show("\"on\":true");
        // Kept to check that the first recording is released once the next dhikr arrives.
        ShadowMediaPlayer first = shadowOf(c.get().player);
        idle(5_000);
        due();
        // The second due's intent goes to the running service as start id 2.
        c.withIntent(nextService()).startCommand(0, 2);
        assertEquals(1, cards().size());
        assertEquals("الحمد لله", ((TextView) ((ViewGroup) cards().get(0)).getChildAt(0)).getText().toString());
        // END is the state a released player reaches, so the earlier recording was not left
        // playing.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
    }
}
