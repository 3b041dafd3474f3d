/*
 * Posts reminders for occasions stored as a JSON list in the "occ" preferences. scheduleAll clears
 * the alarm slots and sets one alarm for each future entry, with the occasion name in the "n"
 * extra. When an alarm fires, onReceive asks Quiet whether now is inside a quiet window. If it is,
 * the reminder is re-armed for 30 seconds after that window ends; otherwise a notification opening
 * MainActivity is posted. Any exception is swallowed, so failures just produce nothing.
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

public class OccReceiver extends BroadcastReceiver {
    static final String CH="occasions";
    @Override public void onReceive(Context ctx, Intent in) {
        try{
            String name=in.getStringExtra("n");
            long qe=Quiet.endIfQuiet(ctx);
            // A positive value is the window's end time in milliseconds; 0 means not quiet or the
            // lookup failed.
            if(qe>0){
                AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
                // Matching ignores extras, so the name goes in the data too: two occasions held by
                // the same window keep separate alarms.
                Intent ri=new Intent(ctx,OccReceiver.class).putExtra("n",name).setData(android.net.Uri.fromParts("occ",name,null));
                // The request code is 8800 plus the end time's last three digits (8800–9799); for
                // example, an end ending in 437 gives 9237.
                PendingIntent rp=PendingIntent.getBroadcast(ctx,8800+(int)(qe%1000),ri,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                // Inexact alarm, and returning here means the notification only appears when it
                // fires again.
                am.set(AlarmManager.RTC_WAKEUP,qe+30_000,rp);return;}
            NotificationManager nm=(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel(CH,"المناسبات الإسلامية",NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder nb= Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new Notification.Builder(ctx,CH):new Notification.Builder(ctx);
            Intent open=new Intent(ctx,MainActivity.class);
            PendingIntent oc=PendingIntent.getActivity(ctx,1,open,PendingIntent.FLAG_IMMUTABLE);
            nb.setSmallIcon(android.R.drawable.ic_popup_reminder)
              .setContentTitle("مناسبة إسلامية")
              .setContentText(name)
              .setStyle(new Notification.BigTextStyle().bigText(name))
              .setContentIntent(oc).setAutoCancel(true);
            // The id is 8000 plus the clock's millisecond remainder, so a later notification with
            // the same remainder replaces a shown one.
            nm.notify(8000+(int)(System.currentTimeMillis()%1000),nb.build());
        }catch(Exception e){}
    }
    static void scheduleAll(Context ctx){
        try{
            SharedPreferences sp=ctx.getSharedPreferences("occ",Context.MODE_PRIVATE);
            JSONArray arr=new JSONArray(sp.getString("list","[]"));
            AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
            long now=System.currentTimeMillis();
            // Extras are ignored in matching, so these bare intents cancel every slot from 3000 to
            // 3079, including entries since removed.
            for(int i=0;i<80;i++){
                Intent in=new Intent(ctx,OccReceiver.class);
                am.cancel(PendingIntent.getBroadcast(ctx,3000+i,in,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
            }
            // The request code follows list position, so past entries still use up their slots.
            for(int i=0;i<arr.length()&&i<80;i++){
                JSONObject o=arr.getJSONObject(i);
                long t=o.getLong("t");
                if(t<=now) continue;
                Intent in=new Intent(ctx,OccReceiver.class).putExtra("n",o.getString("n"));
                PendingIntent pi=PendingIntent.getBroadcast(ctx,3000+i,in,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
                // Without exact-alarm permission on Android S and later, the alarm may fire late.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S&&!am.canScheduleExactAlarms()) am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,t,pi);
                else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,t,pi);
            }
        }catch(Exception e){}
    }
}
