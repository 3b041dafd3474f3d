/*
 * Re-arms the prayer, dhikr and OccReceiver alarms from saved settings whenever this receiver
 * fires.
 */
package com.caldarel.sadaqah;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        AdhanReceiver.scheduleAll(ctx);
        AdhkarReceiver.schedule(ctx);
        OccReceiver.scheduleAll(ctx);
    }
}
