/*
 * Schedules a daily wake-up alarm that may start a background paper download, and handles that
 * alarm when it fires. registerDownloader cancels any alarm with the same PendingIntent and sets a
 * new one for 05:30 the next day. When the alarm fires, onReceive first schedules the following
 * day, then starts BackgroundFetchManager only if Wi-Fi is connected and the battery is either
 * above the threshold or plugged in. Since each alarm schedules the next, the chain repeats daily
 * until unregisterDownloader cancels it.
 */
package be.pellatix.red.mobile.android.ipaper.backgroundfetch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import be.pellatix.red.mobile.android.ipaper.util.Connectivity;
import be.pellatix.red.mobile.android.ipaper.util.FileLog;

import java.util.Calendar;

import mobi.zennotix.android.common.utils.Log;

public class PaperDownloaderReceiver extends BroadcastReceiver {

    /**
     * Together with the identical intent, this request code makes createPendingIntent return
     * matching PendingIntents, which is how cancel finds the scheduled alarm.
     */
    private static final int RECEIVER_ID = 125;
    private static final int WAKEUP_MINUTE = 30;
    private static final int WAKEUP_HOUR = 5;

    public static void registerDownloader(Context context) {
        try {
            Log.d("PaperDownloaderReceiver", "schedule download");
            FileLog.appendLog(context.getApplicationContext(), "register downloader, schedule download");
            Context appContext = context.getApplicationContext();

            // schedule import at specific time
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = createPendingIntent(appContext);

            // important: call unregisterDownloader before registering one! (to prevent from having more than 1 pendingIntents)
            unregisterDownloader(appContext);

            // schedule one next day
            Calendar currentDate = Calendar.getInstance();
            // add rolls over the ends of months and years. Seconds and milliseconds are kept from
            // the current time, so a call at 14:12:07 on a month's last day fires at 05:30:07 on
            // the first of the next month.
            currentDate.add(Calendar.DAY_OF_MONTH, 1);
            currentDate.set(Calendar.HOUR_OF_DAY, WAKEUP_HOUR);
            currentDate.set(Calendar.MINUTE, WAKEUP_MINUTE);

            // Before KitKat, set fires at the exact time; from KitKat on, set may be deferred, so
            // setExact is used to keep 05:30.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, currentDate.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, currentDate.getTimeInMillis(), pendingIntent);
            }

            FileLog.appendLog(context.getApplicationContext(), "register downloader, download scheduled");
            Log.d("PaperDownloaderReceiver", "download scheduled");
        } catch (Exception e) {}
    }

    public static void unregisterDownloader(Context context) {
        Context appContext = context.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = createPendingIntent(appContext);
        alarmManager.cancel(pendingIntent);
    }

    private static PendingIntent createPendingIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, PaperDownloaderReceiver.class);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and updates its extras, so
        // register and unregister refer to the same one.
        return PendingIntent.getBroadcast(appContext, RECEIVER_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * @return true if battery OK
     */
    public static boolean isBatteryOk(Context context) {
        Context appContext = context.getApplicationContext();
        // Registering a null receiver for the sticky battery broadcast only returns its last
        // intent and does not subscribe. If that intent is null, the method returns false.
        final Intent batteryIntent = appContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        boolean ret = false;

        if (batteryIntent != null) {
            // The raw level extra is compared with 80, and 0 is used when the extra is absent.
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            // True when battery level is above 80%
            boolean batteryHigh = level > 80;

            // Check everything for plugged in state
            int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);


            // True when we are charging
            boolean isCharging =
                    plugged != 0; // one of BATTERY_PLUGGED_AC, BATTERY_PLUGGED_USB, BATTERY_PLUGGED_WIRELESS
            // Either condition is enough: level 75 unplugged gives false, level 75 on USB gives
            // true, and level 90 unplugged gives true. A missing plugged extra defaults to -1,
            // which counts as charging.
            ret = batteryHigh || isCharging;
        }

        return ret;
    }

    /**
     * @return true if wifi available
     */
    public static boolean hasWifi(Context context) {
        Context appContext = context.getApplicationContext();

        return Connectivity.hasWIFIConnection(appContext);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Log.d("PaperDownloaderReceiver", "received call");
            Context appContext = context.getApplicationContext();

            boolean hasWifi = hasWifi(appContext);
            boolean hasEnoughBattery = isBatteryOk(appContext);

            // schedule next day again!
            registerDownloader(context);

            // Both checks were read before rescheduling, and rescheduling happens regardless of
            // them, so a skipped day waits for the next alarm without ending the chain.
            if (hasWifi && hasEnoughBattery) {
                Log.d("PaperDownloaderReceiver", "start the download!");
                FileLog.appendLog(appContext, "start the download!");
                startDownloadingPaper(appContext);
            } else{
                Log.d("PaperDownloaderReceiver", "requirements not met");
                FileLog.appendLog(appContext, "requirements not met");
            }
        } catch (Exception e) {

        }
    }

    /**
     * download latest paper version
     */
    public void startDownloadingPaper(Context context) {
        Context appContext = context.getApplicationContext();

        // The manager binds the Facade and continues asynchronously, so this returns before
        // anything has downloaded.
        BackgroundFetchManager.getInstance().getLatestPaper(appContext);
    }
}
