/*
 * Rebuilds the adhan, adhkar and occasion alarm schedules every time the activity is created, so
 * each launch refreshes them.
 */
package com.caldarel.sadaqah;

import android.app.Activity;
import android.os.Bundle;

/** The launcher, opened by every notification and the widget: it rebuilds the schedules. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdhanReceiver.scheduleAll(this);
        AdhkarReceiver.schedule(this);
        OccReceiver.scheduleAll(this);
    }
}
