/*
 * Checks each prayer time at the equator and longitude 0 on an equinox against fixed minute
 * offsets from noon, and that the time zone doesn't change the result.
 */
package com.dalvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;
import org.junit.Test;

public class PrayerTimesTest {

    /** Equator, longitude 0, equinox: noon 12:07 UTC (equation of time), the rest by geometry alone. */
    @Test
    public void equinoxAtEquatorMatchesGeometryInAnyTimeZone() {
        long noonUtc = 1742472000000L + 7 * 60_000L; // 2025-03-20 12:07 UTC
        // Minutes from solar noon, indexed by prayer; each result may miss by up to two minutes.
        long[] offsetMinutes = {-(7 * 60 + 18), -(6 * 60 + 3), 0, 3 * 60, 6 * 60 + 3, 7 * 60 + 10};
        for (int p = 0; p < 6; p++) {
            long utc = PrayerTimes.millisFor(2025, 3, 20, p, 0, 0, TimeZone.getTimeZone("UTC"));
            long tokyo = PrayerTimes.millisFor(2025, 3, 20, p, 0, 0, TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals(utc, tokyo);
            assertTrue("prayer " + p, Math.abs(utc - noonUtc - offsetMinutes[p] * 60_000L) < 120_000);
        }
    }
}
