/*
 * Plays the chosen adhan clip in a foreground service started by AdhanReceiver. onStartCommand
 * posts an ongoing notification whose stop button sends ACTION_STOP back to this service. It then
 * takes a ten-minute partial wake lock and plays a raw resource through MediaPlayer. Completion, a
 * player error, the stop action and onDestroy all go through stopPlaying, which frees the player
 * and wake lock fields that the start and stop paths share.
 */
package com.dalvenor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * يشغّل الأذان كخدمة في المقدّمة (Foreground) فيظل يعمل حتى بعد إغلاق الأبلكيشن،
 * ويتوقف تلقائياً بانتهاء الأذان أو بزر إيقاف.
 */
public class AdhanService extends Service {

    /** ملفات الأذان (٤ أصوات مع ٤ تسميات عربية). الصوت المختار يُخزَّن في "adhanSound". */
    private static final int[] ADHAN_RES = {R.raw.adhan_0, R.raw.adhan_1, R.raw.adhan_2, R.raw.adhan_3};
    /**
     * Parallel to ADHAN_RES by index and shown as the notification text for the chosen sound.
     */
    public static final String[] MUEZZIN_AR = {
        "الشيخ محمد خليل رمل — الحرم المكي",
        "الشيخ حسن زبيدي — المسجد النبوي",
        "إسلام صبحي",
        "عبد الباسط عبد الصمد"
    };

    /** الصوت المختار للمستخدم (يعتمد على prefs adhanSound، وإلا الأول). */
    public static int chosenAdhan(Context ctx) {
        // A stored value out of range, such as 7 or -1, falls back to 0, so indexing either array
        // cannot throw.
        int r = AdhanScheduler.prefs(ctx).getInt("adhanSound", 0);
        return (r >= 0 && r < ADHAN_RES.length) ? r : 0;
    }
    /**
     * The action that the notification's stop button sends back to this service.
     */
    public static final String ACTION_STOP = "com.dalvenor.app.STOP";

    /** قناة إشعار يجب أن تكون هادئة لأن الصوت يُشغَّل من MediaPlayer. */
    private static final String CHANNEL = "adhan_player";

    /**
     * Non-null only while a clip is loaded, because stopPlaying sets it back to null.
     */
    private MediaPlayer player;
    /**
     * Never set back to null, so stopPlaying checks isHeld instead.
     */
    private PowerManager.WakeLock wl;

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            // Low importance and no channel sound, so the only audio heard comes from MediaPlayer.
            NotificationChannel ch = new NotificationChannel(CHANNEL, "تشغيل الأذان", NotificationManager.IMPORTANCE_LOW);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request tears everything down and returns before any new notification or player
        // is made.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopPlaying();
            stopSelf();
            return START_NOT_STICKY;
        }
        int prayer = intent != null ? intent.getIntExtra("prayer", -1) : -1;
        String name = prayer >= 0 ? AdhanScheduler.NAMES_AR[prayer] : "";

        // إشعار مستمر + زر إيقاف (يُبقي الخدمة في Foreground)
        Intent open = new Intent(this, MainActivity.class);
        // Request codes 0 and 1 keep the open intent and the stop intent as separate
        // PendingIntents.
        PendingIntent pOpen = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent(this, AdhanService.class).setAction(ACTION_STOP);
        PendingIntent pStop = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = "🕌 حان الآن وقت صلاة " + name;
        Notification notif = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                    .setContentTitle(title)
                    .setContentText(MUEZZIN_AR[chosenAdhan(this)])
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pOpen)
                    .addAction(new Notification.Action.Builder(null, "إيقاف الأذان", pStop).build())
                    .setOngoing(true).build()
                : new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(MUEZZIN_AR[chosenAdhan(this)])
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pOpen)
                    .addAction(new Notification.Action.Builder(null, "إيقاف الأذان", pStop).build())
                    .setOngoing(true).build();

        // A service started with startForegroundService must call this soon, so it runs before the
        // slower player setup. The fixed id means a repeated start replaces the same notification.
        startForeground(7, notif);

        // Releases any player and wake lock left from an earlier start, so a second alarm during
        // playback does not leak them.
        stopPlaying();

        // WakeLock: يبقي الجهاز يعمل حتى نهاية الأذان (يُغلق تلقائياً بعد 10 دقائق احتياطاً)
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            // The timeout is 10 × 60 × 1000 = 600000 ms, so the lock frees itself even if
            // completion never fires.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalvenor:adhan");
            wl.acquire(10 * 60 * 1000L);
        }

        try {
            int resId = ADHAN_RES[chosenAdhan(this)];
            Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
            player = new MediaPlayer();
            player.setDataSource(this, uri);
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setOnCompletionListener(mp -> { stopPlaying(); stopSelf(); });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> { stopPlaying(); stopSelf(); return true; });
            // The clip is a local resource, so preparing synchronously here is enough before
            // calling start.
            player.prepare();
            player.start();
        } catch (Throwable t) {
            // لو فشل التشغيل اغلق الخدمة بهدوء ولا تعطّل الجهاز
            stopSelf();
        }
        // If the process is killed, the service is not recreated, and a later alarm starts it
        // again.
        return START_NOT_STICKY;
    }

    private void stopPlaying() {
        if (player != null) {
            try { player.stop(); } catch (Throwable ignored) {}
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
        // A timed lock may already have expired, and releasing a lock that is not held throws,
        // hence the isHeld check.
        if (wl != null && wl.isHeld()) {
            try { wl.release(); } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onDestroy() {
        // Runs after stopSelf or a system stop, so the player and wake lock are freed on every way
        // out.
        stopPlaying();
        super.onDestroy();
    }
}
