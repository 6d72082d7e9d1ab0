/*
 * Keeps at most one partial wake lock for reminder playback in a singleton; acquire replaces any
 * earlier lock, and release frees it.
 */
package com.example.life_tracker_v2

import android.content.Context
import android.os.PowerManager

object ReminderWakeLockHolder {
    private var wakeLock: PowerManager.WakeLock? = null

    fun acquire(context: Context) {
        release()
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val lock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "life_tracker_v2:ReminderWakeLock"
        )
        // Not reference-counted, so a single release frees it.
        lock.setReferenceCounted(false)
        // Times out by itself after 10 minutes (600,000 ms) if it is never released.
        lock.acquire(10 * 60 * 1000L)
        wakeLock = lock
    }

    fun release() {
        try {
            wakeLock?.let {
                if (it.isHeld) it.release()
            }
        } catch (_: Exception) {
        } finally {
            wakeLock = null
        }
    }
}
