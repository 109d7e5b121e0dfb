/*
 * Drives AdhanScheduler and AdhanReceiver against Robolectric's alarm manager, with exact alarms
 * allowed unless a test revokes them. placeAt moves the equator place and the default time zone so
 * the local clock reads a chosen hour now, which makes the next prayer predictable. Tests check
 * that a single exact alarm carries the prayer and trigger time, which are also saved as
 * nextPrayer and nextAt. They check that nothing is set when the adhan is off or exact alarms are
 * denied, and that a test alarm sits beside the prayer alarm. They also check that the receiver
 * starts the service only for a timely, enabled prayer or a test, and reschedules on boot.
 */
package com.dalvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmChainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void grantExactAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** Saves a place on the equator whose local clock (and the default time zone) reads hour now. */
    private void placeAt(double hour) {
        long now = System.currentTimeMillis();
        // floorMod keeps the shift non-negative. With hour 5.33 and now at 02:00 UTC, it is
        // 19,188,000 − 7,200,000 = 11,988,000 ms, about 3.33 h.
        long offset = Math.floorMod((long) (hour * 3_600_000) - now, 86_400_000L);
        // Shifts above 12 h become negative, so the zone stays within ±12 h and the longitude
        // within ±180°.
        if (offset > 43_200_000L) offset -= 86_400_000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "place"));
        // One degree of longitude is 240,000 ms of sun time, so solar time follows the clock apart
        // from the equation of time; 11,988,000 ms gives 49.95°.
        AdhanScheduler.prefs(app).edit().putLong("lat", Double.doubleToRawLongBits(0))
                .putLong("lon", Double.doubleToRawLongBits(offset / 240_000.0)).apply();
    }

    private Intent nextAlarm() {
        ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        return a == null ? null : shadowOf(a.operation).getSavedIntent();
    }

    @Test
    public void schedulesOneExactAlarmAtTheNextAlarmedPrayer() {
        // Sunrise gets no alarm, so the next one is Dhuhr (2).
        placeAt(5.33); // after Fajr, before sunrise
        AdhanScheduler.scheduleNext(app);
        Intent i = nextAlarm();
        assertEquals(2, i.getIntExtra("prayer", -1));
        assertEquals(alarms.peekNextScheduledAlarm().triggerAtTime, i.getLongExtra("time", 0));
        assertEquals(i.getLongExtra("time", 0), AdhanScheduler.prefs(app).getLong("nextAt", 0));
        assertEquals(2, AdhanScheduler.prefs(app).getInt("nextPrayer", -1));

        placeAt(23); // after Isha
        AdhanScheduler.scheduleNext(app);
        // Rescheduling replaces the earlier alarm rather than adding one; after Isha the next is
        // the following Fajr.
        assertEquals(1, alarms.getScheduledAlarms().size());
        long wait = nextAlarm().getLongExtra("time", 0) - System.currentTimeMillis();
        assertEquals(0, nextAlarm().getIntExtra("prayer", -1));
        assertTrue(wait > 3_600_000 && wait < 12 * 3_600_000);
    }

    @Test
    public void schedulesNothingWhenOffOrWithoutExactAlarms() {
        AdhanScheduler.prefs(app).edit().putBoolean("adhanOn", false).apply();
        AdhanScheduler.scheduleNext(app);
        assertNull(nextAlarm());

        AdhanScheduler.prefs(app).edit().putBoolean("adhanOn", true).apply();
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AdhanScheduler.scheduleNext(app);
        assertNull(nextAlarm());
        assertEquals("no-exact-alarm", AdhanScheduler.testAlarm(app));
    }

    @Test
    public void testAlarmFiresInAMinuteBesideThePrayerAlarm() {
        AdhanScheduler.scheduleNext(app);
        assertEquals("ok", AdhanScheduler.testAlarm(app));
        assertEquals(2, alarms.getScheduledAlarms().size());
        Intent test = nextAlarm();
        assertTrue(test.getBooleanExtra("test", false));
        // peekNextScheduledAlarm returns the earliest alarm, here the test one about 60 s ahead,
        // within 5 s.
        assertTrue(Math.abs(test.getLongExtra("time", 0) - System.currentTimeMillis() - 60_000) < 5_000);
    }

    /**
     * Calls the receiver directly and returns the service it started, or null.
     */
    private Intent receive(Intent alarm) {
        new AdhanReceiver().onReceive(app, alarm);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void receiverStartsTheAdhanOnlyForATimelyEnabledPrayer() {
        long now = System.currentTimeMillis();
        Intent started = receive(new Intent().putExtra("prayer", 3).putExtra("time", now));
        assertEquals(AdhanService.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("prayer", -1));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // An alarm 660,000 ms (11 minutes) late starts nothing.
        assertNull(receive(new Intent().putExtra("prayer", 3).putExtra("time", now - 660_000)));
        AdhanScheduler.prefs(app).edit().putBoolean("adhanOn", false).apply();
        assertNull(receive(new Intent().putExtra("prayer", 3).putExtra("time", now)));
    }

    @Test
    public void receiverPlaysTheTestAlarmAndReschedulesOnBoot() {
        assertTrue(receive(new Intent().putExtra("test", true)) != null);
        assertNull(nextAlarm());
        // Boot starts no service but sets a prayer alarm.
        assertNull(receive(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertTrue(nextAlarm().getIntExtra("prayer", -1) >= 0);
    }
}
