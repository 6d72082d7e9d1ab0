package com.example.life_tracker_v2

import java.io.File
import java.util.Date
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Runs the app with Robolectric as its host, on the reminders in a JSON file (not a test):
 *   mvn -q test -Dtest=ReminderHost -Dreminders=examples/reminders.json
 * It launches MainActivity, sends the reminders over its channel as the Dart side does, prints the
 * alarms that were set, fires the next one, lets the playback run and prints the app's log.
 */
@RunWith(RobolectricTestRunner::class)
class ReminderHost {
    @Test
    fun run() {
        val json = JSONArray(File(System.getProperty("reminders") ?: error("give -Dreminders=FILE.json")).readText())
        val reminders = (0 until json.length()).map { i ->
            json.getJSONObject(i).let { item -> item.keys().asSequence().associateWith { item.get(it) } }
        }

        println("scheduleAll: " + if (callChannel("scheduleAll", reminders)) "ok" else "not implemented")
        alarms.scheduledAlarms.forEach {
            println("alarm: ${it.extras.getString(ReminderAlarmScheduler.EXTRA_REMINDER_ID)} at ${Date(it.triggerAtTime)}")
        }

        val next = alarms.peekNextScheduledAlarm()
        if (next != null) {
            println("firing: ${next.extras.getString(ReminderAlarmScheduler.EXTRA_REMINDER_ID)}")
            // The chime and any recorded file play for a second.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
            val service = startPlayback(fire(next))
            while (!shadowOf(service).isStoppedBySelf) idle(1000)
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.forEach { println("spoken: $it") }
        }

        println(app.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.native_reminder_logs_text", ""))
    }
}
