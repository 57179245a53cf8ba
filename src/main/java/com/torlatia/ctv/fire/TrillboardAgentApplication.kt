package com.torlatia.ctv.fire

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.lang.ref.WeakReference

/**
 * Custom Application class with:
 * - Global crash handler that restarts the app after a brief delay
 * - onTrimMemory logging of memory pressure
 * - Activity lifecycle tracking for foreground awareness
 */
class TrillboardAgentApplication : Application() {

    companion object {
        private const val TAG = "TrillboardApp"
        const val NOTIFICATION_CHANNEL_ID = "trillboard_agent"
        const val FOREGROUND_NOTIFICATION_ID = 1011

        // Currently resumed activity, if any
        private var currentActivityRef: WeakReference<Activity>? = null

        val currentActivity: Activity?
            get() = currentActivityRef?.get()

        private val activityTracker = object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                currentActivityRef = WeakReference(activity)
            }
            override fun onActivityPaused(activity: Activity) {
                // Identity check so that a late pause from an older activity does not clear a
                // newer one that has already resumed.
                if (currentActivityRef?.get() === activity) {
                    currentActivityRef = null
                }
            }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before any foreground notification is posted on API 26+. Creating
        // it again with the same id only updates its name and description.
        createNotificationChannel()
        // Activities created before this call are not tracked until they resume again.
        registerActivityLifecycleCallbacks(activityTracker)

        // Global crash handler — log, schedule a restart, then hand over to the default handler
        setupUncaughtExceptionHandler()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Trillboard Agent",
                NotificationManager.IMPORTANCE_LOW // Low = no sound/vibration, stays visible
            ).apply {
                description = "Maintains connection to Trillboard API for device control"
                setShowBadge(false)
            }

            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    /**
     * Crash safety: logs crashes and schedules an app restart 3 seconds later.
     */
    private fun setupUncaughtExceptionHandler() {
        // The previous handler is captured before replacing it so it can still run afterwards.
        // Each step below has its own empty catch, so a failure while saving or scheduling never
        // keeps the crash from reaching that handler.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e(TAG, "Uncaught exception in thread ${thread.name}", throwable)

            // Save crash info for debugging; commit() writes it before the process is killed
            try {
                val prefs = getSharedPreferences(AgentConfig.SHARED_PREFS, MODE_PRIVATE)
                prefs.edit()
                    .putString("last_crash", "${throwable::class.simpleName}: ${throwable.message}")
                    .putLong("last_crash_time", System.currentTimeMillis())
                    .putString("last_crash_stack", throwable.stackTraceToString().take(500))
                    .commit()
            } catch (_: Exception) {}

            // Schedule a restart of MainActivity
            try {
                val restartIntent = Intent().apply {
                    component = ComponentName(this@TrillboardAgentApplication, MainActivity::class.java)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
                // FLAG_ONE_SHOT lets the restart fire at most once. FLAG_IMMUTABLE is required for
                // PendingIntents on API 31 and later.
                val pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    restartIntent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // RTC is not a wakeup alarm, so on a sleeping device the restart is delivered only
                // when the device next wakes.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pendingIntent)
                Log.i(TAG, "Scheduled app restart in 3 seconds")
            } catch (_: Exception) {}

            // Let default handler run so the system can kill the process
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * System memory pressure callback — logs the trim level.
     */
    @Suppress("DEPRECATION")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The level name is used only for logging. Neither branch below releases any memory.
        val levelName = when (level) {
            TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
            TRIM_MEMORY_RUNNING_MODERATE -> "RUNNING_MODERATE"
            TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
            TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
            TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
            TRIM_MEMORY_MODERATE -> "MODERATE"
            TRIM_MEMORY_COMPLETE -> "COMPLETE"
            else -> "UNKNOWN($level)"
        }
        Log.w(TAG, "onTrimMemory: $levelName")

        // Respond to memory pressure based on severity
        when (level) {
            TRIM_MEMORY_RUNNING_LOW -> {
                Log.w(TAG, "Low memory pressure — letting system manage GC")
            }
            TRIM_MEMORY_RUNNING_CRITICAL -> {
                Log.e(TAG, "Critical memory pressure — letting system manage GC")
            }
            else -> {
                // Other levels — no action needed
            }
        }
    }
}
