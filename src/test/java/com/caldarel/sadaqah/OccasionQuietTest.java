/*
 * Robolectric tests of occasion alerts and the quiet window around each adhan. Occasions from the
 * "occ" prefs become alarms. A fired occasion posts its name on the "occasions" channel, unless
 * Quiet.endIfQuiet reports a window end; then it is deferred past that end.
 */
package com.caldarel.sadaqah;

import static com.caldarel.sadaqah.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class OccasionQuietTest {
    static final long MIN = 60_000;
    final long now = System.currentTimeMillis();

    @Test
    public void occasionsAreSetForTheFutureAndPostTheirName() throws Exception {
        prefs("occ").putString("list", list(now - MIN, "past", now + MIN, "يوم عرفة")).commit();
        OccReceiver.scheduleAll(app());
        assertEquals(1, alarms().size());
        assertEquals(now + MIN, alarms().get(0).getTriggerAtMs());
        // Without exact-alarm permission the alarm is inexact; once permission is granted,
        // rescheduling replaces it with a single exact one.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms().get(0).getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        OccReceiver.scheduleAll(app());
        assertEquals(1, alarms().size());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms().get(0).getWindowLengthMs());

        fire(alarms().get(0));
        Notification n = notifications().get(0);
        assertEquals("occasions", n.getChannelId());
        assertEquals("مناسبة إسلامية", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("يوم عرفة", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void occasionInAQuietWindowComesBackAfterIt() throws Exception {
        prefs("adhan").putString("list", list(now, "الظهر")).commit();
        broadcast(new Intent(app(), OccReceiver.class).putExtra("n", "يوم عرفة"));
        assertTrue(notifications().isEmpty());
        assertEquals(1, alarms().size());
        // With the adhan at now, the window ends 25 minutes later, and the occasion comes back 30
        // seconds after that.
        assertEquals(now + 25 * MIN + 30_000, alarms().get(0).getTriggerAtMs());
    }

    @Test
    public void quietWindowRunsFromBeforeToAfterEachAdhan() throws Exception {
        // Each pair is an adhan time and the expected window end, with 0 meaning not quiet. An
        // adhan 4 min ahead is inside the window and 6 min ahead is not. One 24 min past still is,
        // ending 1 min from now, while 26 min past is not.
        long[][] adhanAndEnd = {
            {now + 4 * MIN, now + 29 * MIN}, {now + 6 * MIN, 0},
            {now - 24 * MIN, now + MIN}, {now - 26 * MIN, 0}};
        for (long[] c : adhanAndEnd) {
            // A far entry at +600 min is stored each time, so only the near adhan decides the
            // result.
            prefs("adhan").putString("list", list(now + 600 * MIN, "العشاء", c[0], "الظهر")).commit();
            assertEquals(c[1], Quiet.endIfQuiet(app()));
        }
        prefs("adhan").putString("list", list(now + 6 * MIN, "الظهر")).commit();
        // A custom window of 10 minutes before and 2 after: the adhan 6 minutes ahead falls
        // inside, so the window ends at +8 minutes.
        prefs("quiet").putInt("b", 10).putInt("a", 2).commit();
        assertEquals(now + 8 * MIN, Quiet.endIfQuiet(app()));
        // Turning the switch off must report 0 even inside the window.
        prefs("quiet").putBoolean("on", false).commit();
        assertEquals(0, Quiet.endIfQuiet(app()));
    }
}
