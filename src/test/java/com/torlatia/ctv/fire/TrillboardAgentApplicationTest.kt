/*
 * Checks the application class under Robolectric from the outside. It covers the notification
 * channel created at start, currentActivity tracking across resume and pause, and the log line
 * written for each memory trim level. It also covers the uncaught-exception handler, which saves
 * crash details to shared preferences, schedules a relaunch of MainActivity and passes the
 * throwable to the earlier handler. Each test reads its results through Android services or
 * Robolectric shadows, never through the application's fields other than currentActivity.
 */
package com.torlatia.ctv.fire

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentCallbacks2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TrillboardAgentApplicationTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun startLaunchesMainActivityWithTheNotificationChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(activity.application is TrillboardAgentApplication)
        val channel = app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(TrillboardAgentApplication.NOTIFICATION_CHANNEL_ID)
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
        assertFalse(channel.canShowBadge())
    }

    @Test
    fun currentActivityFollowsResumeAndIgnoresALatePauseOfAnOlderActivity() {
        val older = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(older.get(), TrillboardAgentApplication.currentActivity)

        val newer = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The older activity is paused after the newer one resumed, so currentActivity must stay
        // on the newer one. Only a pause of the current activity clears it, as the last two steps
        // show.
        older.pause()
        assertSame(newer.get(), TrillboardAgentApplication.currentActivity)

        newer.pause()
        assertNull(TrillboardAgentApplication.currentActivity)
    }

    @Test
    fun crashHandlerSavesTheCrashSchedulesARestartAndCallsThePreviousHandler() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // The recording handler is installed before app.onCreate so the app's handler captures it
        // as the previous one. The finally block restores the original so later tests run with the
        // usual handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            // Installs the app's handler in front of the recording one
            app.onCreate()
            val crash = IllegalStateException("boom")
            val before = System.currentTimeMillis()
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

            val prefs = app.getSharedPreferences(AgentConfig.SHARED_PREFS, 0)
            assertEquals("IllegalStateException: boom", prefs.getString("last_crash", null))
            assertTrue(prefs.getLong("last_crash_time", 0) >= before)
            assertTrue(prefs.getString("last_crash_stack", "")!!.startsWith("java.lang.IllegalStateException: boom"))

            val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
            assertEquals(AlarmManager.RTC, alarm.type)
            // The restart alarm is expected about three seconds after the crash. The 3000..4000
            // window leaves room for the time spent between reading before and scheduling the
            // alarm.
            assertTrue(alarm.triggerAtTime - before in 3000..4000)
            val restart = shadowOf(alarm.operation)
            assertTrue(restart.isActivityIntent)
            assertEquals(MainActivity::class.java.name, restart.savedIntent.component!!.className)

            assertSame(crash, handedOn)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun onTrimMemoryLogsTheLevelName() {
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        // 42 is not one of the trim level constants, so the log line takes the UNKNOWN(n) form.
        app.onTrimMemory(42)

        val messages = ShadowLog.getLogsForTag("TrillboardApp").map { it.msg }
        assertTrue(messages.contains("onTrimMemory: RUNNING_CRITICAL"))
        assertTrue(messages.contains("onTrimMemory: UNKNOWN(42)"))
    }
}
