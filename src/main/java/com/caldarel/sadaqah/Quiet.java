/*
 * Finds whether now falls in a quiet window around any adhan time in the "adhan" list and returns
 * that window's end.
 */
package com.caldarel.sadaqah;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

public class Quiet {
    static long endIfQuiet(Context ctx){
        try{
            SharedPreferences q=ctx.getSharedPreferences("quiet",Context.MODE_PRIVATE);
            if(!q.getBoolean("on",true)) return 0;
            // The window runs from b minutes before each time to a minutes after it.
            long b=q.getInt("b",5)*60_000L, a=q.getInt("a",25)*60_000L;
            long now=System.currentTimeMillis();
            SharedPreferences sp=ctx.getSharedPreferences("adhan",Context.MODE_PRIVATE);
            JSONArray arr=new JSONArray(sp.getString("list","[]"));
            for(int i=0;i<arr.length();i++){
                long t=arr.getJSONObject(i).getLong("t");
                // The first match wins; for 12:00 with the defaults, 12:10 returns 12:25.
                if(now>=t-b && now<=t+a) return t+a; // end of quiet window
            }
        }catch(Exception e){}
        return 0;
    }
}
