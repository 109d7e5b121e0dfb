/*
 * Runs MainActivity through setup and works each control in turn. It checks that the switch,
 * muezzin list, coordinate fields and test button change the values that AdhanScheduler and
 * AdhanService read back.
 */
package com.dalvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachControlReachesTheSettingsTheAdhanReads() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // setup runs onCreate, so schedule has already set an alarm and the label.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        TextView next = a.findViewById(R.id.next);
        int prayer = AdhanScheduler.prefs(a).getInt("nextPrayer", -1);
        assertTrue(shadowOf(am).peekNextScheduledAlarm() != null);
        assertTrue(next.getText().toString().contains(AdhanScheduler.NAMES_AR[prayer]));

        // The switch starts on, so one click turns the adhan off and the label drops the prayer
        // name.
        a.findViewById(R.id.adhan_on).performClick();
        assertFalse(AdhanScheduler.enabled(a));
        assertFalse(next.getText().toString().contains(AdhanScheduler.NAMES_AR[prayer]));

        ((RadioGroup) a.findViewById(R.id.sounds)).getChildAt(3).performClick();
        assertEquals(3, AdhanService.chosenAdhan(a));

        EditText lat = a.findViewById(R.id.lat), lon = a.findViewById(R.id.lon);
        lat.setText("21.4225");
        // An empty longitude fails to parse, so latitude keeps its earlier value and one toast
        // appears.
        lon.setText("");
        a.findViewById(R.id.save).performClick();
        assertEquals(30.6364, AdhanScheduler.latLon(a)[0], 0);
        assertEquals(1, ShadowToast.shownToastCount());
        lon.setText("39.8262");
        a.findViewById(R.id.save).performClick();
        assertEquals(21.4225, AdhanScheduler.latLon(a)[0], 0);
        assertEquals(39.8262, AdhanScheduler.latLon(a)[1], 0);

        a.findViewById(R.id.test).performClick();
        // The toast shows testAlarm's result.
        assertEquals("ok", ShadowToast.getTextOfLatestToast());
    }
}
