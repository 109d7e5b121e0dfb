/*
 * Works out when the next adhan is due from locally computed prayer times and sets one exact
 * wake-up alarm for it, aimed at AdhanReceiver. Each real alarm makes AdhanReceiver call
 * scheduleNext again, so the chain moves forward one prayer at a time. All settings are read from
 * the single "dalvenor" preferences file, which AdhanService also uses for the chosen sound.
 * testAlarm uses its own request code so that it never replaces the pending prayer alarm.
 */
package com.dalvenor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.util.Calendar;
import java.util.TimeZone;

/** يحسب مواقيت الصلاة محلياً ويجدول المنبّهات الدقيقة للأذان. */
public class AdhanScheduler {

    /** ترتيب الصلوات: 0=فجر، 1=شروق(لا تنبيه)، 2=ظهر، 3=عصر، 4=مغرب، 5=عشاء */
    private static final int[] ALARMED = {0, 2, 3, 4, 5};
    /**
     * Indexed by the prayer number, with sunrise kept at index 1 so that these indexes match the
     * ones in ALARMED and PrayerTimes. AdhanService uses this array to name the prayer in its
     * title.
     */
    public static final String[] NAMES_AR = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("dalvenor", Context.MODE_PRIVATE);
    }

    /** الإحداثيات: آخر موقع معروف بالجهاز (الشبكة ثم GPS)، وإلا الموقع المحفوظ، وإلا إحداثيات افتراضية. */
    public static double[] latLon(Context c) {
        SharedPreferences sp = prefs(c);
        // SharedPreferences has no double type, so the coordinates are stored as raw long bits.
        // The defaults apply only when nothing has been saved, and this method never writes a
        // device fix back.
        double lat = Double.longBitsToDouble(sp.getLong("lat", Double.doubleToRawLongBits(30.6364)));
        double lon = Double.longBitsToDouble(sp.getLong("lon", Double.doubleToRawLongBits(31.0802)));
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            if (lm != null) {
                // A missing location permission throws SecurityException, which is swallowed here.
                // GPS is asked only when the network provider gave no fix.
                try { best = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); } catch (SecurityException ignored) {}
                if (best == null) {
                    try { best = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (SecurityException ignored) {}
                }
            }
            if (best != null) {
                lat = best.getLatitude();
                lon = best.getLongitude();
            }
        } catch (Throwable ignored) {}
        return new double[]{lat, lon};
    }

    public static boolean enabled(Context c) {
        // Defaults to true, so the adhan stays on until the flag is explicitly set to false.
        return prefs(c).getBoolean("adhanOn", true);
    }

    /** يعثر على أقرب صلاة قادمة للأذان ويضبط لها منبّهاً دقيقاً واحداً. */
    public static void scheduleNext(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // On Android 12 and later, without the exact-alarm permission the method quietly sets
        // nothing and leaves nextAt unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) return;
        if (!enabled(c)) return;

        double[] ll = latLon(c);
        TimeZone tz = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance(tz);

        // Today and tomorrow are scanned in order. For example, at 21:00 after Isha, every time
        // for today fails the future check, so tomorrow's Fajr is picked.
        for (int dayOffset = 0; dayOffset < 2; dayOffset++) {
            Calendar d = (Calendar) cal.clone();
            d.add(Calendar.DAY_OF_YEAR, dayOffset);
            int y = d.get(Calendar.YEAR), mo = d.get(Calendar.MONTH) + 1, day = d.get(Calendar.DAY_OF_MONTH);
            for (int prayer : ALARMED) {
                long at = PrayerTimes.millisFor(y, mo, day, prayer, ll[0], ll[1], tz);
                // The 30-second margin matters when AdhanReceiver calls this method right at a
                // prayer time: that prayer's own time is not far enough ahead, so the next prayer
                // is chosen instead.
                if (at > now + 30_000) { // مستقبلي (بهامش 30 ثانية)
                    Intent i = new Intent(c, AdhanReceiver.class);
                    i.putExtra("prayer", prayer);
                    i.putExtra("time", at);
                    // The fixed request code and an intent that differs only in extras give the
                    // same PendingIntent each time. Setting it again replaces the earlier alarm,
                    // so at most one prayer alarm is ever pending.
                    PendingIntent pi = PendingIntent.getBroadcast(c, 1001, i,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    prefs(c).edit().putLong("nextAt", at).putInt("nextPrayer", prayer).apply();
                    // Because ALARMED is in daily order, the first future time is the nearest one.
                    return;
                }
            }
        }
    }

    /** منبّه اختبار بعد دقيقة (ولو الأذان مُعطّل) لمعرفة عمل تشغيل الخلفية دون انتظار وقت صلاة.
     * يرجع حالة المنبّه: ok / no-alarm-manager / no-exact-alarm */
    public static String testAlarm(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return "no-alarm-manager";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) return "no-exact-alarm";
        long at = System.currentTimeMillis() + 60_000;
        Intent i = new Intent(c, AdhanReceiver.class);
        // A prayer of -1 fails the receiver's prayer check, so only the test flag lets it through.
        // The service then shows an empty prayer name.
        i.putExtra("prayer", -1);
        i.putExtra("test", true);   // الاختبار يُستثنى من القيود
        i.putExtra("time", at);
        PendingIntent pi = PendingIntent.getBroadcast(c, 1002, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        // The adhanOn flag is not checked here, and the receiver skips scheduleNext for test
        // alarms.
        return "ok";
    }
}
