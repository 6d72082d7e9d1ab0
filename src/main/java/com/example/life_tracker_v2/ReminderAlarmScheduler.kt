/*
 * Schedules reminder alarms through AlarmManager from maps that each carry a reminderId, an hour
 * and minute and optional repeat settings, and keeps enough state in private shared preferences to
 * cancel and rebuild them. scheduleAll cancels the previously saved set, turns each map into a
 * Bundle of extras plus an alarm for the next occurrence, then stores the ids and a JSON copy of
 * the list, which restoreAll replays. The extras travel in a broadcast to ReminderAlarmReceiver,
 * and rescheduleFromExtras and scheduleFollowUpRound build the next daily or follow-up alarm from
 * such a Bundle. Request codes derived from reminderId, kind and round tie scheduling and
 * cancelling together, and each step appends a line to a rolling log.
 */
package com.example.life_tracker_v2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ReminderAlarmScheduler {
    private const val PREFS_NAME = "yanji_reminder_scheduler"
    /**
     * Ids whose alarms cancelAll must remove; it is read before scheduleAll overwrites it.
     */
    private const val KEY_IDS = "scheduled_ids"
    /**
     * JSON copy of the last list given to scheduleAll, the only input restoreAll uses.
     */
    private const val KEY_REMINDERS_JSON = "scheduled_reminders_json"
    const val ACTION_TRIGGER = "com.example.life_tracker_v2.REMINDER_TRIGGER"

    /**
     * Keys of the Bundle attached to every alarm broadcast, so any alarm carries everything needed
     * to schedule its successor.
     */
    const val EXTRA_REMINDER_ID = "reminderId"
    const val EXTRA_TITLE = "title"
    const val EXTRA_CONTENT = "content"
    const val EXTRA_AUDIO_PATH = "audioPath"
    const val EXTRA_HOUR = "hour"
    const val EXTRA_MINUTE = "minute"
    const val EXTRA_CREATED_AT_MILLIS = "createdAtMillis"
    const val EXTRA_REPEAT_EVERY_DAYS = "repeatEveryDays"
    const val EXTRA_ACTIVE_DAYS = "activeDays"
    const val EXTRA_REPEAT_COUNT = "repeatCount"
    const val EXTRA_REPEAT_GAP_MINUTES = "repeatGapMinutes"
    /**
     * Time this alarm was set for; rescheduleFromExtras counts the next day from it, not from the
     * current time.
     */
    const val EXTRA_TRIGGER_AT = "triggerAtMillis"
    const val EXTRA_CURRENT_ROUND = "currentRound"
    const val EXTRA_IS_FOLLOW_UP = "isFollowUp"

    fun scheduleAll(context: Context, reminders: List<Map<String, Any?>>) {
        log(context, "scheduleAll: reminders=${reminders.size}")
        // Must run before the write below, because it reads the ids saved by the previous call and
        // also drops the stored JSON.
        cancelAll(context)
        val ids = mutableSetOf<String>()
        reminders.forEach { reminder ->
            val reminderId = reminder["reminderId"]?.toString().orEmpty()
            if (reminderId.isBlank()) {
                log(context, "scheduleAll: skip blank reminderId")
                return@forEach
            }
            scheduleReminder(context, reminder)
            // The id is recorded even when scheduleReminder returned without setting an alarm
            // (missing hour or minute, outside active days), so a later cancelAll still clears its
            // request codes.
            ids.add(reminderId)
        }
        // The whole input list is stored, entries with blank ids included; apply() writes
        // asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_IDS, ids)
            .putString(KEY_REMINDERS_JSON, encodeReminders(reminders))
            .apply()
        log(context, "scheduleAll: saved ids=${ids.size}")
    }

    fun cancelAll(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val ids = prefs.getStringSet(KEY_IDS, emptySet()) ?: emptySet()
        log(context, "cancelAll: ids=${ids.size}")
        ids.forEach { id -> cancelReminder(context, id) }
        prefs.edit().remove(KEY_IDS).remove(KEY_REMINDERS_JSON).apply()
    }

    fun restoreAll(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY_REMINDERS_JSON, "").orEmpty()
        if (json.isBlank()) {
            log(context, "restoreAll: no reminders json")
            return
        }
        val reminders = decodeReminders(json)
        log(context, "restoreAll: decoded=${reminders.size}")
        // scheduleAll cancels the stored ids first and writes the same list back, so restoring
        // twice does not stack alarms.
        if (reminders.isEmpty()) return
        scheduleAll(context, reminders)
    }

    fun rescheduleFromExtras(context: Context, extras: Bundle) {
        // Defaults mirror scheduleReminder: a missing interval means every day and a missing or
        // zero activeDays means no end.
        val repeatEveryDays = extras.getInt(EXTRA_REPEAT_EVERY_DAYS, 1).coerceAtLeast(1)
        val activeDays = extras.getInt(EXTRA_ACTIVE_DAYS, 0).coerceAtLeast(0)
        val createdAtMillis = extras.getLong(EXTRA_CREATED_AT_MILLIS, 0L)
        val triggerAt = extras.getLong(EXTRA_TRIGGER_AT, 0L)
        if (triggerAt <= 0L) {
            log(context, "rescheduleFromExtras: triggerAtMillis invalid")
            return
        }

        // Adding calendar days keeps the wall-clock time, e.g. an 08:00 trigger with
        // repeatEveryDays 2 becomes 08:00 two days later even across a daylight-saving change.
        val nextTrigger = Calendar.getInstance().apply {
            timeInMillis = triggerAt
            add(Calendar.DAY_OF_YEAR, repeatEveryDays)
        }.timeInMillis
        if (!isWithinActiveDays(createdAtMillis, activeDays, nextTrigger)) {
            log(context, "rescheduleFromExtras: out of activeDays")
            return
        }

        // The copy keeps title, content, audio path and repeat settings, while the round and
        // follow-up flag are reset so the daily request code is reused.
        val nextExtras = Bundle(extras).apply {
            putLong(EXTRA_TRIGGER_AT, nextTrigger)
            putInt(EXTRA_CURRENT_ROUND, 0)
            putBoolean(EXTRA_IS_FOLLOW_UP, false)
        }
        log(context, "rescheduleFromExtras: reminderId=${nextExtras.getString(EXTRA_REMINDER_ID).orEmpty()} next=${formatTime(nextTrigger)}")
        scheduleBundle(
            context = context,
            extras = nextExtras,
            triggerAt = nextTrigger,
            reminderId = nextExtras.getString(EXTRA_REMINDER_ID).orEmpty(),
            isFollowUp = false,
            roundIndex = 0
        )
    }

    fun scheduleFollowUpRound(
        context: Context,
        extras: Bundle,
        nextRoundIndex: Int,
        triggerAtMillis: Long
    ) {
        // The id feeds the request code, so a blank id would collide across reminders; the call is
        // dropped instead.
        val reminderId = extras.getString(EXTRA_REMINDER_ID).orEmpty()
        if (reminderId.isBlank()) {
            log(context, "scheduleFollowUpRound: blank reminderId")
            return
        }
        // The caller chooses both the round index and the time; each round gets its own request
        // code, so it coexists with the daily alarm.
        val followExtras = Bundle(extras).apply {
            putLong(EXTRA_TRIGGER_AT, triggerAtMillis)
            putInt(EXTRA_CURRENT_ROUND, nextRoundIndex)
            putBoolean(EXTRA_IS_FOLLOW_UP, true)
        }
        log(context, "scheduleFollowUpRound: reminderId=$reminderId round=$nextRoundIndex at=${formatTime(triggerAtMillis)}")
        scheduleBundle(
            context = context,
            extras = followExtras,
            triggerAt = triggerAtMillis,
            reminderId = reminderId,
            isFollowUp = true,
            roundIndex = nextRoundIndex
        )
    }

    private fun scheduleReminder(context: Context, reminder: Map<String, Any?>) {
        // A missing or non-numeric hour or minute skips the reminder without a log line; values
        // decoded from JSON arrive as Integer, Long or Double and all pass this Number cast.
        val hour = (reminder["hour"] as? Number)?.toInt() ?: return
        val minute = (reminder["minute"] as? Number)?.toInt() ?: return
        val triggerAt = computeInitialTrigger(hour, minute)
        val reminderId = reminder["reminderId"]?.toString().orEmpty()
        if (reminderId.isBlank()) {
            log(context, "scheduleReminder: blank reminderId")
            return
        }
        val extras = Bundle().apply {
            putString(EXTRA_REMINDER_ID, reminderId)
            putString(EXTRA_TITLE, reminder["title"]?.toString().orEmpty())
            putString(EXTRA_CONTENT, reminder["content"]?.toString().orEmpty())
            putString(EXTRA_AUDIO_PATH, reminder["audioPath"]?.toString().orEmpty())
            putInt(EXTRA_HOUR, hour)
            putInt(EXTRA_MINUTE, minute)
            // Without a creation time the active-days window starts today.
            putLong(EXTRA_CREATED_AT_MILLIS, (reminder["createdAtMillis"] as? Number)?.toLong() ?: System.currentTimeMillis())
            putInt(EXTRA_REPEAT_EVERY_DAYS, ((reminder["repeatEveryDays"] as? Number)?.toInt() ?: 1).coerceAtLeast(1))
            putInt(EXTRA_ACTIVE_DAYS, ((reminder["activeDays"] as? Number)?.toInt() ?: 0).coerceAtLeast(0))
            // Repeat count and gap are only normalised and carried in the extras here; nothing in
            // this object reads them back.
            putInt(EXTRA_REPEAT_COUNT, ((reminder["repeatCount"] as? Number)?.toInt() ?: 1).coerceAtLeast(1))
            putInt(EXTRA_REPEAT_GAP_MINUTES, ((reminder["repeatGapMinutes"] as? Number)?.toInt() ?: 0).coerceAtLeast(0))
            putLong(EXTRA_TRIGGER_AT, triggerAt)
            putInt(EXTRA_CURRENT_ROUND, 0)
            putBoolean(EXTRA_IS_FOLLOW_UP, false)
        }
        // Uses the normalised values from the Bundle so the check sees the same numbers the
        // receiver will.
        if (!isWithinActiveDays(extras.getLong(EXTRA_CREATED_AT_MILLIS), extras.getInt(EXTRA_ACTIVE_DAYS), triggerAt)) {
            log(context, "scheduleReminder: out of activeDays reminderId=$reminderId")
            return
        }
        log(context, "scheduleReminder: reminderId=$reminderId time=${hour.toString().padStart(2, '0')}:${minute.toString().padStart(2, '0')} trigger=${formatTime(triggerAt)}")
        scheduleBundle(
            context = context,
            extras = extras,
            triggerAt = triggerAt,
            reminderId = reminderId,
            isFollowUp = false,
            roundIndex = 0
        )
    }

    private fun scheduleBundle(
        context: Context,
        extras: Bundle,
        triggerAt: Long,
        reminderId: String,
        isFollowUp: Boolean,
        roundIndex: Int
    ) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = buildPendingIntent(context, extras, reminderId, isFollowUp, roundIndex)
        // Shown by the system as the alarm's target; opening it launches the app.
        val showIntent = buildLaunchAppPendingIntent(context)
        // setAlarmClock can throw SecurityException when exact alarms are not permitted. The
        // inexact setAndAllowWhileIdle, which needs no such permission and API 23, is then used.
        try {
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(triggerAt, showIntent),
                pendingIntent
            )
            log(context, "scheduleBundle: setAlarmClock reminderId=$reminderId followUp=$isFollowUp round=$roundIndex at=${formatTime(triggerAt)}")
        } catch (_: SecurityException) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                log(context, "scheduleBundle: setAndAllowWhileIdle reminderId=$reminderId followUp=$isFollowUp round=$roundIndex at=${formatTime(triggerAt)}")
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                log(context, "scheduleBundle: setExact reminderId=$reminderId followUp=$isFollowUp round=$roundIndex at=${formatTime(triggerAt)}")
            }
        }
    }

    private fun cancelReminder(context: Context, reminderId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Intent matching ignores extras, so a Bundle holding only the id rebuilds the same
        // identity as the scheduled alarm: same request code, action, component and package.
        val dailyIntent = buildPendingIntent(context, Bundle().apply {
            putString(EXTRA_REMINDER_ID, reminderId)
        }, reminderId, false, 0)
        alarmManager.cancel(dailyIntent)
        dailyIntent.cancel()

        // Follow-up rounds 1..10
        for (round in 1..10) {
            val intent = buildPendingIntent(context, Bundle().apply {
                putString(EXTRA_REMINDER_ID, reminderId)
                putInt(EXTRA_CURRENT_ROUND, round)
                putBoolean(EXTRA_IS_FOLLOW_UP, true)
            }, reminderId, true, round)
            alarmManager.cancel(intent)
            intent.cancel()
        }
        log(context, "cancelReminder: reminderId=$reminderId")
    }

    private fun buildPendingIntent(
        context: Context,
        extras: Bundle,
        reminderId: String,
        isFollowUp: Boolean,
        roundIndex: Int
    ): PendingIntent {
        // hashCode can be negative; masking clears the sign bit, e.g. -5 becomes 2147483643,
        // giving a non-negative request code.
        val requestCode = if (isFollowUp) {
            "$reminderId|followup|$roundIndex".hashCode()
        } else {
            "$reminderId|daily".hashCode()
        } and 0x7fffffff
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            action = ACTION_TRIGGER
            // Restricts delivery to this app's receiver.
            setPackage(context.packageName)
            putExtras(extras)
        }
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code so the
        // new extras are the ones delivered.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Shares request code 0 for every alarm; FLAG_UPDATE_CURRENT reuses one PendingIntent that
     * launches the app.
     */
    private fun buildLaunchAppPendingIntent(context: Context): PendingIntent {
        return PendingIntent.getActivity(
            context,
            0,
            context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Example: at 14:30 a 09:00 reminder yields tomorrow 09:00, while 18:15 yields today 18:15; a
     * time equal to now also moves to tomorrow.
     */
    private fun computeInitialTrigger(hour: Int, minute: Int): Long {
        val calendar = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            if (timeInMillis <= System.currentTimeMillis()) {
                add(Calendar.DAY_OF_YEAR, 1)
            }
        }
        return calendar.timeInMillis
    }

    private fun isWithinActiveDays(createdAtMillis: Long, activeDays: Int, triggerAtMillis: Long): Boolean {
        // Non-positive activeDays or an unknown creation time means the reminder never expires.
        if (activeDays <= 0) return true
        if (createdAtMillis <= 0) return true
        val end = Calendar.getInstance().apply {
            timeInMillis = createdAtMillis
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
            // The window ends at the last millisecond of its final day, e.g. created on day D at
            // 10:00 with activeDays 3 ends at 23:59:59.999 on day D+2, so a trigger on D+3 is
            // rejected.
            add(Calendar.DAY_OF_YEAR, activeDays - 1)
        }.timeInMillis
        return triggerAtMillis <= end
    }

    private fun encodeReminders(reminders: List<Map<String, Any?>>): String {
        // On any failure "[]" is stored, which restoreAll decodes to an empty list and then
        // returns without scheduling.
        return try {
            val array = JSONArray()
            reminders.forEach { item ->
                val obj = JSONObject()
                item.forEach { (key, value) ->
                    when (value) {
                        null -> obj.put(key, JSONObject.NULL)
                        is Int, is Long, is Double, is Boolean, is String -> obj.put(key, value)
                        else -> obj.put(key, value.toString())
                    }
                }
                array.put(obj)
            }
            array.toString()
        } catch (_: Exception) {
            "[]"
        }
    }

    /**
     * A parse failure yields an empty list rather than throwing, so restoreAll simply schedules
     * nothing.
     */
    private fun decodeReminders(jsonText: String): List<Map<String, Any?>> {
        return try {
            val array = JSONArray(jsonText)
            val result = mutableListOf<Map<String, Any?>>()
            for (i in 0 until array.length()) {
                // Entries that are not JSON objects are skipped.
                val obj = array.optJSONObject(i) ?: continue
                val map = mutableMapOf<String, Any?>()
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = obj.opt(key)
                    // Turns the JSON null marker back into Kotlin null, matching what
                    // encodeReminders wrote.
                    map[key] = if (value == JSONObject.NULL) null else value
                }
                result.add(map)
            }
            result
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun log(context: Context, message: String) {
        // Any failure is swallowed, so logging can never stop an alarm from being scheduled or
        // cancelled.
        try {
            // Keys prefixed "flutter." in this file are the ones the Flutter shared_preferences
            // plugin reads, which lets the Flutter side show these lines.
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val key = "flutter.native_reminder_logs_text"
            // The service also appends to this key, from TTS threads too; both lock on the shared
            // preferences instance so neither write drops the other's line.
            synchronized(prefs) {
                val existing = prefs.getString(key, "").orEmpty()
                // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
                val time = SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                // Keeps only the newest 120 non-blank lines, so the stored text stays bounded.
                val logs = (existing.split('\n') + "[$time][Scheduler] $message")
                    .filter { it.isNotBlank() }
                    .takeLast(120)
                prefs.edit().putString(key, logs.joinToString("\n")).apply()
            }
        } catch (_: Exception) {
        }
    }

    private fun formatTime(millis: Long): String {
        return try {
            SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
        } catch (_: Exception) {
            // Falls back to the raw millisecond value if formatting fails.
            millis.toString()
        }
    }
}
