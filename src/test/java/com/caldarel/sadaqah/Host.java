/*
 * Static helpers over Robolectric's application, prefs, alarm, notification and looper shadows,
 * shared by the tests. Broadcasts and alarm firing are always followed by idle(0), since the
 * receiver's work is queued on the main looper and runs only when it is idled.
 */
package com.caldarel.sadaqah;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.Comparator;
import java.util.List;

/** Short ways into Robolectric's host, shared by the tests. */
final class Host {
    private Host() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Returns an editor; callers must commit before the settings are visible.
     */
    static SharedPreferences.Editor prefs(String file) {
        return app().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
    }

    /** A settings list of {"t", "n"} entries from pairs of time and name. */
    static String list(Object... timeAndName) throws Exception {
        // Arguments alternate time then name, e.g. (t0, "a", t1, "b") gives
        // [{"t":t0,"n":"a"},{"t":t1,"n":"b"}]; an odd count throws on the last index.
        JSONArray a = new JSONArray();
        for (int i = 0; i < timeAndName.length; i += 2) {
            a.put(new JSONObject().put("t", timeAndName[i]).put("n", timeAndName[i + 1]));
        }
        return a.toString();
    }

    /** The alarms set, earliest first. */
    static List<ScheduledAlarm> alarms() {
        List<ScheduledAlarm> a = shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Sorted in place by trigger time, so tests can index alarms in time order whatever order
        // they were set in.
        a.sort(Comparator.comparingLong(ScheduledAlarm::getTriggerAtMs));
        return a;
    }

    /** Real time runs on while the host works: an alarm counted from "now" lands within seconds. */
    static void assertAbout(long expected, long actual) {
        // The last argument is the allowed difference: 10 000 ms either way.
        org.junit.Assert.assertEquals(expected, actual, 10_000);
    }

    static void fire(ScheduledAlarm alarm) throws Exception {
        // Sends the alarm's pending intent as the alarm manager would, then runs the queued work.
        alarm.operation.send();
        idle(0);
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle(0);
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static Notification notification(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Takes the next queued service start, or null when none is left, so each call consumes one.
     */
    static Intent nextService() { return shadowOf(app()).getNextStartedService(); }

    static String opens(android.app.PendingIntent pi) {
        // The class name of the component the pending intent was built to open.
        return shadowOf(pi).getSavedIntent().getComponent().getClassName();
    }
}
