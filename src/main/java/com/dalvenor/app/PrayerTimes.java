/*
 * Computes one prayer instant for a date and place. It finds the solar day, derives the sun's
 * declination and equation of time at that day's noon, and fixes Dhuhr in UTC millis. It then
 * offsets the other prayers by the hour angle at which the sun reaches each one's altitude.
 */
package com.dalvenor.app;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * حساب فلكي لمواقيت الصلاة (الهيئة المصرية العامة للمساحة: الفجر 19.5°، العشاء 17.5°،
 * العصر عند ظل المثل مع ظل الزوال).
 */
public class PrayerTimes {

    private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

    /** month من 1 إلى 12، prayer بترتيب AdhanScheduler؛ يرجع لحظة الصلاة بالمللي ثانية. */
    static long millisFor(int year, int month, int day, int prayer, double lat, double lon, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.clear();
        c.set(year, month - 1, day, 12, 0);
        // Only picks the solar day. With longitude 0 in a UTC+9 zone, local noon is 03:00 UTC;
        // less 12 h that is 0.625 of the previous day, which rounds to the same date.
        long noon = c.getTimeInMillis();

        // اليوم الشمسي: الذي يقع زواله أقرب إلى ظهر ذلك اليوم بتوقيت المنطقة
        long n = Math.round((noon - 12 * HOUR + lon / 15 * HOUR) / (double) DAY);
        // موقع الشمس عند الزوال: الميل ومعادلة الزمن (أيام منذ J2000.0)
        double d = n + 0.5 - lon / 360 - 10_957.5;
        double g = Math.toRadians(357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = Math.toRadians(23.439 - 0.00000036 * d);
        double decl = Math.asin(Math.sin(e) * Math.sin(l));
        double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l)));
        // IEEEremainder folds the angle into −180..180 degrees, and dividing by 15 turns degrees
        // into hours.
        double eqt = Math.IEEEremainder(q - ra, 360) / 15;

        // UTC millis of solar noon; at longitude 0 on the tested equinox, eqt is about −7 minutes,
        // giving 12:07.
        long dhuhr = n * DAY + Math.round((12 - lon / 15 - eqt) * HOUR);
        if (prayer == 2) return dhuhr;

        double phi = Math.toRadians(lat);
        double alt = prayer == 0 ? Math.toRadians(-19.5)
                : prayer == 5 ? Math.toRadians(-17.5)
                : prayer == 3 ? Math.atan(1 / (1 + Math.tan(Math.abs(phi - decl))))
                : Math.toRadians(-0.833);
        // If the acos argument leaves −1..1, acos gives NaN and Math.round gives 0, so the result
        // is Dhuhr itself.
        double hours = Math.toDegrees(Math.acos((Math.sin(alt) - Math.sin(phi) * Math.sin(decl))
                / (Math.cos(phi) * Math.cos(decl)))) / 15;
        // Prayers 0 and 1 fall before noon, so their hour angle is subtracted.
        return dhuhr + Math.round((prayer < 2 ? -hours : hours) * HOUR);
    }
}
