package com.example.life_tracker_v2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // The alarms do not survive a restart, so the saved reminders are set again.
            Intent.ACTION_BOOT_COMPLETED -> ReminderAlarmScheduler.restoreAll(context)
            ReminderAlarmScheduler.ACTION_TRIGGER -> {
                val extras = intent.extras ?: return
                // Held until the playback service's onDestroy releases it.
                ReminderWakeLockHolder.acquire(context)
                val serviceIntent = Intent(context, ReminderPlaybackService::class.java).apply {
                    action = ReminderPlaybackService.ACTION_PLAY_REMINDER
                    setPackage(context.packageName)
                    putExtras(extras)
                }
                ContextCompat.startForegroundService(context, serviceIntent)
                // Only a daily trigger sets the next day's alarm; a follow-up round's time is the
                // gap after it and would push the daily alarm back.
                if (!extras.getBoolean(ReminderAlarmScheduler.EXTRA_IS_FOLLOW_UP, false)) {
                    ReminderAlarmScheduler.rescheduleFromExtras(context, extras)
                }
            }
        }
    }
}
