/*
 * Fills every home-screen widget instance with one entry chosen by the current day from two
 * parallel string arrays, and makes a tap open MainActivity. wd_srcs must have at least as many
 * entries as wd_texts, because the same index reads both.
 */
package com.caldarel.sadaqah;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * ويدجت الشاشة الرئيسية: يعرض «ذكر اليوم» الثابت (يتغيّر تلقائياً كل يوم)،
 * والضغط عليه يفتح التطبيق. لا يحتاج صلاحيات إضافية.
 */
public class DhikrWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        String[] txt = ctx.getResources().getStringArray(R.array.wd_texts);
        String[] src = ctx.getResources().getStringArray(R.array.wd_srcs);
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Within a year, consecutive days give consecutive values, so the entry advances by one
        // each day. For example, day-of-year 40 then 41 with 7 texts moves from one index to the
        // next, wrapping through the modulo below.
        int day = c.get(java.util.Calendar.YEAR) * 366 + c.get(java.util.Calendar.DAY_OF_YEAR);
        int i = day % txt.length;
        Intent open = new Intent(ctx, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        for (int id : ids) {
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_dhikr);
            rv.setTextViewText(R.id.wd_text, txt[i]);
            rv.setTextViewText(R.id.wd_src, src[i]);
            rv.setOnClickPendingIntent(R.id.wd_root, pi);
            mgr.updateAppWidget(id, rv);
        }
    }
}
