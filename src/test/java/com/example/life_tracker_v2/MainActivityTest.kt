package com.example.life_tracker_v2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val threeReminders = listOf(
        mapOf("reminderId" to "water", "content" to "喝水", "hour" to 7, "minute" to 30),
        mapOf("reminderId" to " ", "content" to "空", "hour" to 9, "minute" to 0),
        // Created 30 days ago for 3 days: its window has closed.
        mapOf("reminderId" to "old", "content" to "过期", "hour" to 9, "minute" to 0, "activeDays" to 3,
            "createdAtMillis" to System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)),
    )

    @Test
    fun scheduleAllSetsAnAlarmClockForEachValidReminderAtItsNextTime() {
        assertTrue(callChannel("scheduleAll", threeReminders))

        val alarm = alarms.scheduledAlarms.single()
        assertEquals("water", alarm.extras.getString(ReminderAlarmScheduler.EXTRA_REMINDER_ID))
        assertNotNull(alarm.alarmClockInfo)
        val trigger = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, trigger.get(Calendar.MINUTE))
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..TimeUnit.DAYS.toMillis(1))
        assertFalse(callChannel("unknown"))
    }

    /** Android 12 and later refuse exact alarms to an app that may not set them. */
    @Implements(AlarmManager::class)
    class ExactAlarmsDenied : ShadowAlarmManager() {
        @Implementation
        override fun setAlarmClock(info: AlarmManager.AlarmClockInfo, operation: PendingIntent): Unit = throw SecurityException()

        @Implementation
        override fun setExactAndAllowWhileIdle(type: Int, triggerAtTime: Long, operation: PendingIntent): Unit = throw SecurityException()
    }

    @Test
    @Config(shadows = [ExactAlarmsDenied::class])
    fun scheduleAllFallsBackToAnInexactAlarmWhenExactAlarmsAreDenied() {
        assertTrue(callChannel("scheduleAll", threeReminders))

        assertEquals("water", alarms.scheduledAlarms.single().extras.getString(ReminderAlarmScheduler.EXTRA_REMINDER_ID))
    }

    @Test
    fun cancelAllRemovesEveryAlarmAndTheSavedList() {
        callChannel("scheduleAll", threeReminders)

        assertTrue(callChannel("cancelAll"))

        assertTrue(alarms.scheduledAlarms.isEmpty())
        val prefs = app.getSharedPreferences("yanji_reminder_scheduler", Context.MODE_PRIVATE)
        assertFalse(prefs.contains("scheduled_reminders_json"))
    }
}
