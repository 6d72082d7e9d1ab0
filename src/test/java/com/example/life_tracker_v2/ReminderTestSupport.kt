package com.example.life_tracker_v2

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.time.Duration
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

// Shared by the tests and ReminderHost: the parts that the system, the Dart side, the TTS engine and
// time play.

val app: Application
    get() = RuntimeEnvironment.getApplication()

val alarms: ShadowAlarmManager
    get() = shadowOf(app.getSystemService(AlarmManager::class.java))

fun idle(millis: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Launches MainActivity, sends [method] over its channel as the Dart side does, and returns whether it succeeded. */
fun callChannel(method: String, arguments: Any? = null): Boolean {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    var succeeded = false
    activity.flutterEngine!!.dartExecutor.binaryMessenger.send(MainActivity.CHANNEL, MethodCall(method, arguments),
        object : MethodChannel.Result {
            override fun success(result: Any?) { succeeded = true }
            override fun notImplemented() {}
        })
    return succeeded
}

/** The extras of the broadcast that an alarm sends when it fires. */
val ShadowAlarmManager.ScheduledAlarm.extras
    get() = shadowOf(operation).savedIntent.extras!!

/** Fires [alarm] and returns the intent that its broadcast started the playback service with. */
fun fire(alarm: ShadowAlarmManager.ScheduledAlarm): Intent {
    alarms.fireAlarm(alarm)
    idle()
    return shadowOf(app).nextStartedService
}

/** Starts the playback service as the system does for [intent]; the TTS engine then reports [initStatus]. */
fun startPlayback(intent: Intent, initStatus: Int = TextToSpeech.SUCCESS): ReminderPlaybackService {
    val service = Robolectric.buildService(ReminderPlaybackService::class.java, intent).create().startCommand(0, 1).get()
    service.onInit(initStatus)
    return service
}

/** Lets the chime window pass; Robolectric's TTS then speaks the content and reports it done. */
fun playSpokenRound() = idle(780)
