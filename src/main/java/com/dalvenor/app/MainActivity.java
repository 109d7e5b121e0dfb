/*
 * Builds the settings screen from the preferences returned by AdhanScheduler.prefs and writes
 * every change back there under adhanOn, adhanSound, lat and lon. Each change that affects timing
 * calls schedule. schedule asks AdhanScheduler to set the next alarm, then reads nextAt and
 * nextPrayer back from the same preferences to refresh the label. The muezzin list is built at run
 * time from AdhanService.MUEZZIN_AR, and the stored choice is a position in that list.
 */
package com.dalvenor.app;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

/** الشاشة الرئيسية: الأذان القادم، تفعيله، المؤذن، الموقع المحفوظ، واختبار المنبّه. */
public class MainActivity extends Activity {

    /**
     * Label refreshed by schedule; it is assigned in onCreate before any listener or schedule call
     * can reach it.
     */
    private TextView next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SharedPreferences sp = AdhanScheduler.prefs(this);
        next = findViewById(R.id.next);

        Switch on = findViewById(R.id.adhan_on);
        // Set before the listener is attached, so restoring the saved state neither writes nor
        // schedules.
        on.setChecked(AdhanScheduler.enabled(this));
        on.setOnCheckedChangeListener((b, checked) -> {
            sp.edit().putBoolean("adhanOn", checked).apply();
            schedule();
        });

        RadioGroup sounds = findViewById(R.id.sounds);
        for (String name : AdhanService.MUEZZIN_AR) {
            RadioButton rb = new RadioButton(this);
            rb.setText(name);
            sounds.addView(rb);
        }
        // RadioGroup gives each added button a generated id, which check needs. The saved index
        // must be below the number of buttons, or getChildAt returns null and getId throws.
        sounds.check(sounds.getChildAt(AdhanService.chosenAdhan(this)).getId());
        // Attached after check so the initial selection isn't written back. The position is stored
        // rather than the generated id, since the id says nothing about which muezzin it is.
        sounds.setOnCheckedChangeListener((g, id) ->
                sp.edit().putInt("adhanSound", g.indexOfChild(g.findViewById(id))).apply());

        EditText lat = findViewById(R.id.lat), lon = findViewById(R.id.lon);
        double[] ll = AdhanScheduler.latLon(this);
        lat.setText(String.valueOf(ll[0]));
        lon.setText(String.valueOf(ll[1]));
        findViewById(R.id.save).setOnClickListener(v -> {
            try {
                // If either field fails to parse, nothing is saved and a toast is shown, so
                // latitude and longitude are always stored together.
                double la = Double.parseDouble(lat.getText().toString().trim());
                double lo = Double.parseDouble(lon.getText().toString().trim());
                // Preferences hold no double, so each coordinate is kept as its raw bit pattern in
                // a long.
                sp.edit().putLong("lat", Double.doubleToRawLongBits(la))
                        .putLong("lon", Double.doubleToRawLongBits(lo)).apply();
                schedule();
            } catch (NumberFormatException e) {
                Toast.makeText(this, "أدخل خط العرض وخط الطول أرقاماً", Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.test).setOnClickListener(v ->
                Toast.makeText(this, AdhanScheduler.testAlarm(this), Toast.LENGTH_LONG).show());

        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS};
        // POST_NOTIFICATIONS exists only from API 33, so older devices get just the first two
        // entries; it must stay last in perms.
        requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? perms : Arrays.copyOf(perms, 2), 1);
        schedule();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reschedules whatever the request code or grant results are.
        schedule();
    }

    /** يجدول الأذان التالي ويعرضه. */
    private void schedule() {
        AdhanScheduler.scheduleNext(this);
        SharedPreferences sp = AdhanScheduler.prefs(this);
        long at = sp.getLong("nextAt", 0);
        // Shows the no-adhan text when the switch is off, when nextAt is still the default 0, or
        // when the time has passed.
        next.setText(AdhanScheduler.enabled(this) && at > System.currentTimeMillis()
                ? "الأذان القادم: " + AdhanScheduler.NAMES_AR[sp.getInt("nextPrayer", 0)] + " "
                        + DateFormat.getTimeFormat(this).format(at)
                : "لا يوجد أذان مجدول");
    }
}
