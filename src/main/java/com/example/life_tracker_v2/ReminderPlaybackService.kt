/*
 * Plays a scheduled reminder as a foreground service, driven by the extras of each start intent.
 * Each round plays a bundled chime, waits a fixed window, then plays the recorded audio file if it
 * exists or otherwise speaks the text through TextToSpeech. Every completion, error and
 * start-failure path of audio and speech leads into onOneRoundComplete. That method either plays
 * the next round at once, hands it to ReminderAlarmScheduler when a gap is set, or finishes.
 * Callbacks run through one main-looper handler, which onDestroy clears along with the players,
 * speech engine and wake lock.
 */
package com.example.life_tracker_v2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReminderPlaybackService : Service(), TextToSpeech.OnInitListener {
    private val notificationId = 22001
    private val channelId = "yanji_reminder_playback"

    private val handler = Handler(Looper.getMainLooper())

    private var textToSpeech: TextToSpeech? = null
    /**
     * Set only by a successful onInit; the engine created in onCreate initialises asynchronously,
     * so speakText polls this flag.
     */
    private var ttsReady = false
    /**
     * Set when onInit reports failure, so speakText ends the round instead of retrying forever.
     */
    private var ttsInitFailed = false
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Kept apart from mediaPlayer so the chime can be released before content starts without
     * touching the content player.
     */
    private var chimePlayer: MediaPlayer? = null

    private var title: String = "贴心提醒"
    private var content: String = ""
    private var audioPath: String = ""
    private var repeatCount: Int = 1
    private var repeatGapMinutes: Int = 0
    /**
     * Zero-based index of the round being played; the notification shows it plus one, so round 0
     * of 3 displays 1 / 3.
     */
    private var currentRound: Int = 0
    /**
     * Copy of the last start's extras, reused to restart the service in onTaskRemoved and passed
     * on when a follow-up round is scheduled.
     */
    private var latestExtras: Bundle = Bundle()
    /**
     * True from loading extras until finishTask; it decides whether onTaskRemoved restarts the
     * service.
     */
    private var hasPlayableWork: Boolean = false
    private var isDestroyed: Boolean = false

    companion object {
        const val ACTION_PLAY_REMINDER = "com.example.life_tracker_v2.action.PLAY_REMINDER"
        /**
         * Delay from starting the chime to starting the content; when it ends, any chime still
         * playing is stopped and released.
         */
        private const val FORCED_CHIME_WINDOW_MS = 780L
        private const val TTS_RETRY_DELAY_MS = 200L
    }

    override fun onCreate() {
        super.onCreate()
        log(this, "onCreate")
        // Created here so the engine can initialise while the first chime window runs; this
        // service receives onInit.
        textToSpeech = TextToSpeech(this, this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        log(this, "onStartCommand action=${intent?.action} hasExtras=${extras != null}")
        // With no extras the previous fields are kept and no round starts, but the service still
        // enters the foreground below.
        extras?.let {
            latestExtras = Bundle(it)
            title = it.getString(ReminderAlarmScheduler.EXTRA_TITLE).orEmpty().ifBlank { "贴心提醒" }
            content = it.getString(ReminderAlarmScheduler.EXTRA_CONTENT).orEmpty()
            audioPath = it.getString(ReminderAlarmScheduler.EXTRA_AUDIO_PATH).orEmpty()
            // Clamped so a missing or negative count still plays one round, and a negative gap or
            // round reads as zero.
            repeatCount = it.getInt(ReminderAlarmScheduler.EXTRA_REPEAT_COUNT, 1).coerceAtLeast(1)
            repeatGapMinutes = it.getInt(ReminderAlarmScheduler.EXTRA_REPEAT_GAP_MINUTES, 0).coerceAtLeast(0)
            currentRound = it.getInt(ReminderAlarmScheduler.EXTRA_CURRENT_ROUND, 0).coerceAtLeast(0)
            hasPlayableWork = true
            log(this, "extras loaded reminderId=${it.getString(ReminderAlarmScheduler.EXTRA_REMINDER_ID).orEmpty()} round=$currentRound repeatCount=$repeatCount audioPathEmpty=${audioPath.isBlank()}")
        }

        val notification = buildNotification(title, currentRound + 1, repeatCount)
        // Runs on every start, with or without extras, because a service started with
        // startForegroundService must promptly call startForeground.
        startForeground(notificationId, notification)
        log(this, "startForeground ok")

        if (extras != null) {
            playCurrentRound()
        }
        // If the process is killed before stopSelf, the system redelivers this intent, so its
        // extras reload and the current round plays again.
        return START_REDELIVER_INTENT
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        log(this, "onTaskRemoved hasPlayableWork=$hasPlayableWork extrasEmpty=${latestExtras.isEmpty}")
        // Restarts only while a reminder still has rounds to play; after finishTask or onDestroy
        // nothing is sent again.
        if (!isDestroyed && hasPlayableWork && !latestExtras.isEmpty) {
            try {
                val restartIntent = Intent(this, ReminderPlaybackService::class.java).apply {
                    action = ACTION_PLAY_REMINDER
                    setPackage(packageName)
                    // A fresh Bundle, so the intent does not share the stored instance.
                    putExtras(Bundle(latestExtras))
                }
                ContextCompat.startForegroundService(this, restartIntent)
                log(this, "restart service requested in onTaskRemoved")
            } catch (e: Exception) {
                log(this, "onTaskRemoved restart failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onInit(status: Int) {
        log(this, "tts onInit status=$status")
        if (status == TextToSpeech.SUCCESS) {
            ttsReady = true
            textToSpeech?.language = Locale.SIMPLIFIED_CHINESE
            textToSpeech?.setSpeechRate(0.9f)
            textToSpeech?.setPitch(1.0f)

            // These callbacks may arrive off the main thread, so each posts to the handler before
            // touching round state; done and both error forms all count as the round ending.
            textToSpeech?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    log(this@ReminderPlaybackService, "tts onStart")
                }

                override fun onDone(utteranceId: String?) {
                    log(this@ReminderPlaybackService, "tts onDone")
                    handler.post { onOneRoundComplete() }
                }

                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) {
                    log(this@ReminderPlaybackService, "tts onError deprecated")
                    handler.post { onOneRoundComplete() }
                }

                override fun onError(utteranceId: String?, errorCode: Int) {
                    log(this@ReminderPlaybackService, "tts onError code=$errorCode")
                    handler.post { onOneRoundComplete() }
                }
            })
        } else {
            ttsInitFailed = true
        }
    }

    private fun playCurrentRound() {
        if (isDestroyed) return
        // Guards a start whose round is already at or past the count, such as round 3 of 3, which
        // finishes without playing.
        if (currentRound >= repeatCount) {
            log(this, "playCurrentRound finish currentRound=$currentRound repeatCount=$repeatCount")
            finishTask()
            return
        }

        log(this, "playCurrentRound start round=${currentRound + 1}/$repeatCount")
        // Posts the notification again so its text shows the new round.
        startForeground(notificationId, buildNotification(title, currentRound + 1, repeatCount))
        playChimeThenContent()
    }

    private fun playChimeThenContent() {
        log(this, "playChimeThenContent")
        // Stops any chime left from an earlier round before a new one is created.
        releaseChimePlayer()

        // 1) 尝试播放内置提示音；无论是否能起播，都继续后续内容。
        tryPlayRawChime()

        // 2) 无论提示音是否起播，都在固定窗口之后再播放提醒内容。
        handler.postDelayed({
            playContentAfterChime()
        }, FORCED_CHIME_WINDOW_MS)
    }

    private fun tryPlayRawChime() {
        try {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // create prepares the player, and attributes set after prepare take no effect; from
            // API 26 create takes them first.
            val player = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This overload takes the attributes and a fresh audio session id.
                MediaPlayer.create(this, R.raw.reminder_chime, attributes, getSystemService(AudioManager::class.java).generateAudioSessionId())
            } else {
                MediaPlayer.create(this, R.raw.reminder_chime)
            }
            if (player == null) {
                log(this, "tryPlayRawChime: player null")
                return
            }
            player.setAudioAttributes(attributes)
            // Releasing on completion frees the player early; the release in playContentAfterChime
            // then finds nothing to do.
            player.setOnCompletionListener {
                log(this, "chime complete")
                releaseChimePlayer()
            }
            player.setOnErrorListener { _, what, extra ->
                log(this, "chime error what=$what extra=$extra")
                releaseChimePlayer()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            try {
                player.setVolume(1f, 1f)
                player.start()
                log(this, "chime start")
            } catch (e: Exception) {
                log(this, "chime start failed: ${e.javaClass.simpleName}: ${e.message}")
                releaseChimePlayer()
            }
            chimePlayer = player
        } catch (e: Exception) {
            log(this, "tryPlayRawChime exception: ${e.javaClass.simpleName}: ${e.message}")
            releaseChimePlayer()
        }
    }

    /**
     * Runs when the chime window ends; the isDestroyed check covers a post that was already
     * running when onDestroy came.
     */
    private fun playContentAfterChime() {
        if (isDestroyed) return
        releaseChimePlayer()

        // Content is chosen in order: an existing audio file, then text. With neither, the whole
        // reminder ends and no later rounds play.
        if (audioPath.isNotBlank() && File(audioPath).exists()) {
            log(this, "playContentAfterChime: play audio file")
            playAudio(audioPath)
        } else if (content.isNotBlank()) {
            log(this, "playContentAfterChime: speak text")
            speakText(content)
        } else {
            log(this, "playContentAfterChime: no playable content")
            finishTask()
        }
    }

    private fun playAudio(path: String) {
        releaseMediaPlayer()
        try {
            // Prepared asynchronously so the main thread is not blocked; start happens in the
            // prepared callback, and every failure path ends the round the same way normal
            // completion does.
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                setDataSource(path)
                setOnPreparedListener {
                    try {
                        setVolume(1f, 1f)
                        start()
                        log(this@ReminderPlaybackService, "audio start path=$path")
                    } catch (e: Exception) {
                        log(this@ReminderPlaybackService, "audio start failed: ${e.javaClass.simpleName}: ${e.message}")
                        onOneRoundComplete()
                    }
                }
                setOnCompletionListener {
                    log(this@ReminderPlaybackService, "audio complete")
                    onOneRoundComplete()
                }
                setOnErrorListener { _, what, extra ->
                    log(this@ReminderPlaybackService, "audio error what=$what extra=$extra")
                    onOneRoundComplete()
                    // True suppresses the completion callback, so one error ends the round once
                    // rather than twice.
                    true
                }
                prepareAsync()
                log(this@ReminderPlaybackService, "audio prepareAsync")
            }
        } catch (e: Exception) {
            log(this, "playAudio exception: ${e.javaClass.simpleName}: ${e.message}")
            releaseMediaPlayer()
            onOneRoundComplete()
        }
    }

    private fun speakText(text: String) {
        if (isDestroyed) return
        // Polls every 200 ms until onInit succeeds; when init fails, the round ends unspoken.
        if (!ttsReady) {
            if (ttsInitFailed) {
                log(this, "speakText tts init failed")
                onOneRoundComplete()
                return
            }
            log(this, "speakText retry waiting tts")
            handler.postDelayed({ speakText(text) }, TTS_RETRY_DELAY_MS)
            return
        }
        try {
            textToSpeech?.stop()
            // The earlier stop and QUEUE_FLUSH drop any utterance still pending; a timestamp-based
            // utterance id is passed so the progress listener reports on this utterance.
            textToSpeech?.speak(text, TextToSpeech.QUEUE_FLUSH, Bundle(), "yanji_${System.currentTimeMillis()}")
            log(this, "tts speak start")
        } catch (e: Exception) {
            log(this, "speakText exception: ${e.javaClass.simpleName}: ${e.message}")
            onOneRoundComplete()
        }
    }

    /**
     * Every end of a round comes here: audio completion or error, speech done or error, and
     * failures to start either one.
     */
    private fun onOneRoundComplete() {
        if (isDestroyed) return
        // With repeatCount 3, rounds 0 and 1 lead on; finishing round 2 gives nextRound 3, which
        // ends the reminder.
        val nextRound = currentRound + 1
        if (nextRound >= repeatCount) {
            log(this, "onOneRoundComplete: final round complete")
            finishTask()
            return
        }

        // A positive gap ends this service and leaves the next round to the scheduler at now plus
        // the gap, e.g. 5 minutes adds 300,000 ms; a zero gap plays the next round at once in this
        // instance.
        if (repeatGapMinutes > 0) {
            log(this, "onOneRoundComplete: schedule followUp round=$nextRound after=${repeatGapMinutes}m")
            ReminderAlarmScheduler.scheduleFollowUpRound(
                this,
                latestExtras,
                nextRound,
                System.currentTimeMillis() + repeatGapMinutes * 60_000L,
            )
            finishTask()
            return
        }

        currentRound = nextRound
        log(this, "onOneRoundComplete: continue immediate round=$nextRound")
        playCurrentRound()
    }

    private fun finishTask() {
        // Cleared first so an onTaskRemoved arriving during shutdown does not restart a finished
        // reminder.
        hasPlayableWork = false
        log(this, "finishTask")
        try {
            // Removes the notification; a failure here is ignored so that stopSelf still runs.
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
        stopSelf()
    }

    private fun buildNotification(title: String, round: Int, total: Int): Notification {
        // Tapping the notification opens the app's launch activity; FLAG_UPDATE_CURRENT updates
        // the one request-code-0 PendingIntent on each rebuild.
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, channelId)
            .setContentTitle(title)
            .setContentText("提醒内容正在播放（第 $round / $total 轮）")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .build()
    }

    private fun createChannel() {
        // Notification channels exist only from API 26; older versions rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                channelId,
                "贴心提醒播放",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "用于贴心提醒到点语音播报"
            }
            nm.createNotificationChannel(channel)
        }
    }

    private fun releaseMediaPlayer() {
        // Stop and release are wrapped separately, so a stop that throws in a bad player state
        // still lets release run and the field clear.
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
    }

    private fun releaseChimePlayer() {
        // Also called when no chime exists, so both calls are null-safe and the field always ends
        // null.
        try { chimePlayer?.stop() } catch (_: Exception) {}
        try { chimePlayer?.release() } catch (_: Exception) {}
        chimePlayer = null
    }

    override fun onDestroy() {
        log(this, "onDestroy")
        isDestroyed = true
        // Drops pending chime windows and speech retries so nothing new starts; isDestroyed covers
        // callbacks already running.
        handler.removeCallbacksAndMessages(null)
        releaseMediaPlayer()
        releaseChimePlayer()
        textToSpeech?.stop()
        textToSpeech?.shutdown()
        // Releases the shared reminder wake lock together with the playback resources.
        ReminderWakeLockHolder.release()
        super.onDestroy()
    }

    private fun log(context: Context, message: String) {
        try {
            // Writes to the Flutter shared-preferences file under a key with the flutter. prefix,
            // so the Flutter side can read the log.
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // The read, merge and write run under one lock, shared with the scheduler's log on the
            // same preferences instance, so a line logged at the same time is not lost.
            synchronized(prefs) {
                val oldText = prefs.getString("flutter.native_reminder_logs_text", "") ?: ""
                val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                val line = "[$stamp][Service] $message"
                // Appends the line, drops blank lines and keeps the newest 120, so 120 old lines
                // plus one keep the last 120 of the 121.
                val merged = (oldText.split('\n') + line)
                    .filter { it.isNotBlank() }
                    .takeLast(120)
                    .joinToString("\n")
                prefs.edit().putString("flutter.native_reminder_logs_text", merged).apply()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Runs only through start intents; binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
