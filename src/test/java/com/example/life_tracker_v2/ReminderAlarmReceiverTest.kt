package com.example.life_tracker_v2

import android.app.AlarmManager
import android.content.Intent
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ReminderAlarmReceiverTest {
    private fun reminder(vararg settings: Pair<String, Any?>) = mapOf(
        "reminderId" to "water", "title" to "喝水提醒", "content" to "喝水", "hour" to 8, "minute" to 0, *settings
    )

    @Test
    fun dailyAlarmStartsPlaybackAndSetsTomorrowsAlarm_followUpOnlyPlays() {
        ReminderAlarmScheduler.scheduleAll(app, listOf(reminder()))
        val daily = alarms.scheduledAlarms.single()

        val started = fire(daily)

        assertEquals(ReminderPlaybackService::class.java.name, started.component!!.className)
        assertEquals(ReminderPlaybackService.ACTION_PLAY_REMINDER, started.action)
        assertEquals("喝水", started.getStringExtra(ReminderAlarmScheduler.EXTRA_CONTENT))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val tomorrow = alarms.scheduledAlarms.single()
        assertEquals(daily.triggerAtTime + TimeUnit.DAYS.toMillis(1), tomorrow.triggerAtTime)

        ReminderAlarmScheduler.scheduleFollowUpRound(app, started.extras!!, 1, daily.triggerAtTime + 60_000)
        val followUp = alarms.scheduledAlarms.first { it.extras.getBoolean(ReminderAlarmScheduler.EXTRA_IS_FOLLOW_UP) }

        val round = fire(followUp)

        assertEquals(1, round.getIntExtra(ReminderAlarmScheduler.EXTRA_CURRENT_ROUND, -1))
        assertEquals(listOf(tomorrow.triggerAtTime), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun bootCompletedSetsTheSavedAlarmsAgain() {
        ReminderAlarmScheduler.scheduleAll(app, listOf(reminder()))
        val before = alarms.scheduledAlarms.single()
        app.getSystemService(AlarmManager::class.java).cancel(before.operation)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()

        val after = alarms.scheduledAlarms.single()
        assertEquals(before.triggerAtTime, after.triggerAtTime)
        assertEquals("water", after.extras.getString(ReminderAlarmScheduler.EXTRA_REMINDER_ID))
    }

    @Test
    fun aGapHandsTheNextRoundToAFollowUpAlarm() {
        ReminderAlarmScheduler.scheduleAll(app, listOf(reminder("repeatCount" to 2, "repeatGapMinutes" to 5)))
        val first = startPlayback(fire(alarms.scheduledAlarms.single()))
        val roundEnd = System.currentTimeMillis()
        playSpokenRound()

        assertTrue(shadowOf(first).isStoppedBySelf)
        val followUp = alarms.scheduledAlarms.first { it.extras.getBoolean(ReminderAlarmScheduler.EXTRA_IS_FOLLOW_UP) }
        assertTrue(followUp.triggerAtTime - TimeUnit.MINUTES.toMillis(5) in roundEnd..System.currentTimeMillis())

        val second = startPlayback(fire(followUp))
        playSpokenRound()

        assertEquals(listOf("喝水"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
        assertTrue(shadowOf(second).isStoppedBySelf)
        assertFalse(alarms.scheduledAlarms.any { it.extras.getBoolean(ReminderAlarmScheduler.EXTRA_IS_FOLLOW_UP) })
    }
}
