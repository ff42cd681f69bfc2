/*
 * Stores the prayer list pushed by the web UI and arms one exact alarm for the earliest future
 * entry. AzanReceiver, BootReceiver and MainActivity all call scheduleNext to re-arm it.
 */
package com.ralvozo.islamictv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

class AzanScheduler {

    static void save(Context ctx, String listJson) {
        MainActivity.prefs(ctx).edit().putString("azanList", listJson).apply();
    }

    // entries = [{n:'Fajr', t:epochMillis}, ...]
    static void scheduleNext(Context ctx) {
        // Missing or malformed JSON yields an empty array, which only cancels the existing alarm.
        JSONArray arr = MainActivity.parseArray(MainActivity.prefs(ctx).getString("azanList", "[]"));
        long now = System.currentTimeMillis();
        long best = Long.MAX_VALUE;
        String name = null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            if (e == null) continue;
            long t = e.optLong("t");
            // Entries within one second of now are skipped, so the prayer that just fired is not
            // re-armed; with times now+500 and now+60000, the second wins.
            if (t > now + 1000 && t < best) { best = t; name = e.optString("n"); }
        }
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ctx, AzanReceiver.class);
        // Request code 7 with the same component always matches one PendingIntent, because extras
        // do not count in the match, so cancel removes the previous alarm.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 7, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(pi);
        if (name == null) return;
        i.putExtra("name", name);
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, best,
                PendingIntent.getBroadcast(ctx, 7, i, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Maps the five English prayer names to Arabic; null becomes empty, and any other name, such
     * as Test, passes through unchanged.
     */
    static String arabicName(String n) {
        if (n == null) return "";
        if (n.equals("Fajr")) return "الفجر";
        if (n.equals("Dhuhr")) return "الظهر";
        if (n.equals("Asr")) return "العصر";
        if (n.equals("Maghrib")) return "المغرب";
        if (n.equals("Isha")) return "العشاء";
        return n;
    }
}
