/*
 * Checks that launching MainActivity and the boot broadcast both rebuild every schedule from
 * stored settings. Also checks that the dhikr widget shows the day's entry on each instance and
 * opens the app. The same stored settings must yield four alarms: two adhan alarm clocks, one
 * adhkar alarm and one occasion.
 */
package com.caldarel.sadaqah;

import static com.caldarel.sadaqah.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final long HOUR = 3_600_000;
    final long now = System.currentTimeMillis();

    void storeSettings() throws Exception {
        // The past entries check that only future times are scheduled.
        prefs("adhan").putString("list", list(now - HOUR, "الفجر", now + HOUR, "الظهر", now + 2 * HOUR, "العصر")).commit();
        prefs("adhkar").putString("cfg", "{\"on\":true,\"mins\":150,\"items\":[{\"t\":\"سبحان الله\"}]}").commit();
        prefs("occ").putString("list", list(now - HOUR, "past", now + 24 * HOUR, "عيد الفطر")).commit();
    }

    void assertEverythingScheduled() {
        List<ScheduledAlarm> a = alarms();
        // In time order: the +1 h and +2 h prayers, the adhkar alarm at +150 min (2.5 h), then the
        // occasion at +24 h.
        assertEquals(4, a.size());
        assertEquals(now + HOUR, a.get(0).getAlarmClockInfo().getTriggerTime());
        assertEquals(now + 2 * HOUR, a.get(1).getAlarmClockInfo().getTriggerTime());
        // The adhkar alarm is counted from the moment of scheduling, so it is compared loosely.
        assertAbout(now + 150 * 60_000L, a.get(2).getTriggerAtMs());
        assertEquals(now + 24 * HOUR, a.get(3).getTriggerAtMs());
    }

    @Test
    public void launchingMainActivityRebuildsEverySchedule() throws Exception {
        storeSettings();
        // setup() runs onCreate, which triggers the rescheduling.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEverythingScheduled();
    }

    @Test
    public void bootCompletedRebuildsEverySchedule() throws Exception {
        storeSettings();
        // An implicit boot broadcast, so it reaches only receivers registered for that action.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEverythingScheduled();
    }

    @Test
    public void widgetShowsTheDaysDhikrOnEveryInstanceAndOpensTheApp() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Two instances, to check that every instance is filled, not just one.
        int[] ids = widgets.createWidgets(DhikrWidget.class, R.layout.widget_dhikr, 2);
        String[] texts = app().getResources().getStringArray(R.array.wd_texts);
        String[] srcs = app().getResources().getStringArray(R.array.wd_srcs);
        Calendar c = Calendar.getInstance();
        // Day index: year times 366 plus day of year, modulo the number of texts. Because 366 is
        // at least any day of year, consecutive days within a year step through consecutive
        // entries.
        int i = (c.get(Calendar.YEAR) * 366 + c.get(Calendar.DAY_OF_YEAR)) % texts.length;
        for (int id : ids) {
            View v = widgets.getViewFor(id);
            assertEquals(texts[i], ((TextView) v.findViewById(R.id.wd_text)).getText().toString());
            assertEquals(srcs[i], ((TextView) v.findViewById(R.id.wd_src)).getText().toString());
            // Clicking the root must start MainActivity.
            v.findViewById(R.id.wd_root).performClick();
            Intent opened = shadowOf(app()).getNextStartedActivity();
            assertNotNull(opened);
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        }
    }
}
