/*
 * Starts AdhanService under Robolectric for prayer 4 with muezzin 2 chosen, and captures the
 * shadow of the media player it creates. The tests check the foreground notification's title, text
 * and stop action, and that playback uses the alarm audio usage. They also check that the service
 * releases the player and stops itself, either when the 2 s sound runs out or when the stop
 * action's intent arrives.
 */
package com.dalvenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.media.AudioAttributes;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {

    private AdhanService service;
    private ShadowMediaPlayer player;

    /** Only the chosen muezzin's sound is playable: any other would fail and stop the service. */
    @Before
    public void startWithChosenSound() {
        AdhanScheduler.prefs(RuntimeEnvironment.getApplication()).edit().putInt("adhanSound", 2).apply();
        Uri sound = Uri.parse("android.resource://com.dalvenor.app/" + R.raw.adhan_2);
        // Duration 2000 ms and no preparation delay; the completion this schedules is what ends
        // playback in the first test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Keeps the shadow of whatever player the service creates, so tests can read its state.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AdhanService.class).putExtra("prayer", 4);
        service = Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1).get();
    }

    private boolean ended() {
        // Needs both the player released (END) and a stopSelf; doing only one of them fails.
        return player.getState() == ShadowMediaPlayer.State.END && shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void playsInTheForegroundUntilTheSoundEnds() {
        ShadowService shadow = shadowOf(service);
        Notification n = shadow.getLastForegroundNotification();
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith(AdhanScheduler.NAMES_AR[4]));
        assertEquals(AdhanService.MUEZZIN_AR[2], n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertFalse(shadow.isStoppedBySelf());
        assertEquals(AudioAttributes.USAGE_ALARM, player.getAudioAttributes().getUsage());

        // Running the main looper through the sound's 2000 ms fires its completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(ended());
    }

    @Test
    public void theStopActionEndsPlayback() {
        Notification.Action stop = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals("إيقاف الأذان", stop.title.toString());
        // Feeds the intent saved in the action's PendingIntent straight into onStartCommand, as a
        // second start id.
        service.onStartCommand(shadowOf(stop.actionIntent).getSavedIntent(), 0, 2);
        assertTrue(ended());
    }
}
