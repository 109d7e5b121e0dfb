package com.dalvenor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * يستقبل منبّه وقت الصلاة فيشغّل خدمة الأذان (في الأمام، تعمل حتى الإغلاق).
 * بعد كل تشغيل يجدول الصلاة التالية.
 */
public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int prayer = intent.getIntExtra("prayer", -1);
        long at = intent.getLongExtra("time", 0);
        boolean test = intent.getBooleanExtra("test", false);

        // تصفية: مُدّد فعلاً (ضمن 10 دقائق) وما زال الأذان مفعّلاً — أما الاختبار فيُشغَّل دائماً
        boolean valid = test || (prayer >= 0 && Math.abs(System.currentTimeMillis() - at) < 600_000 && AdhanScheduler.enabled(context));
        if (valid) {
            Intent svc = new Intent(context, AdhanService.class);
            svc.putExtra("prayer", prayer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(svc);
            } else {
                context.startService(svc);
            }
        }
        // التكرار للصلوات الفعلية فقط (لا يوقف جدولة الصلوات الحقيقية)
        if (!test) AdhanScheduler.scheduleNext(context);
    }
}
