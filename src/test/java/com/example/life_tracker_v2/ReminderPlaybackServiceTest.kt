package com.example.life_tracker_v2

import android.content.Intent
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ReminderPlaybackServiceTest {
    private fun playIntent(repeatCount: Int, currentRound: Int = 0) =
        Intent(app, ReminderPlaybackService::class.java)
            .setAction(ReminderPlaybackService.ACTION_PLAY_REMINDER)
            .putExtra(ReminderAlarmScheduler.EXTRA_REMINDER_ID, "water")
            .putExtra(ReminderAlarmScheduler.EXTRA_TITLE, "喝水提醒")
            .putExtra(ReminderAlarmScheduler.EXTRA_CONTENT, "喝水")
            .putExtra(ReminderAlarmScheduler.EXTRA_REPEAT_COUNT, repeatCount)
            .putExtra(ReminderAlarmScheduler.EXTRA_CURRENT_ROUND, currentRound)

    @Test
    fun speaksTheContentOnceEachRoundThenStops() {
        val service = startPlayback(playIntent(repeatCount = 2))
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("喝水提醒", notification.extras.getString("android.title"))

        playSpokenRound()
        playSpokenRound()

        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(listOf("喝水", "喝水"), tts.spokenTextList)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aSpeechEngineThatFailsToStartEndsTheRoundAndStops() {
        val service = startPlayback(playIntent(repeatCount = 1), TextToSpeech.ERROR)

        playSpokenRound()

        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun removingTheTaskRestartsTheSameReminderAndRound() {
        val service = startPlayback(playIntent(repeatCount = 3, currentRound = 1))

        service.onTaskRemoved(null)

        val restart = shadowOf(app).nextStartedService
        assertEquals(ReminderPlaybackService::class.java.name, restart.component!!.className)
        assertEquals("water", restart.getStringExtra(ReminderAlarmScheduler.EXTRA_REMINDER_ID))
        assertEquals(1, restart.getIntExtra(ReminderAlarmScheduler.EXTRA_CURRENT_ROUND, -1))
    }
}
