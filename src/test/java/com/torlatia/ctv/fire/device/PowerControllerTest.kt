/*
 * Runs PowerController with no HDMI-CEC service present, using Robolectric's default display and
 * audio services. Power commands are checked through the blackout view of a live MainActivity, and
 * volume and mute through AudioManager's music stream. Power state is checked through the default
 * display's state, and capabilitySnapshot through its flag groups.
 */
package com.torlatia.ctv.fire.device

import android.media.AudioManager
import android.os.Looper
import android.view.Display
import android.view.View
import android.view.ViewGroup
import com.torlatia.ctv.core.models.DeviceCapabilityPayload
import com.torlatia.ctv.fire.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@RunWith(RobolectricTestRunner::class)
class PowerControllerTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val audio get() = app.getSystemService(AudioManager::class.java)!!

    @Test
    fun withoutCecPowerDrivesTheBlackoutViewOfMainActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The blackout view is the only child MainActivity puts in its content frame, so index 0
        // reaches it.
        val blackout = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val power = PowerController(app)

        // Runs one power command and asserts that it reported success. It then idles the main
        // looper so the local broadcast reaches MainActivity before the view's visibility is read.
        fun visibilityAfter(action: () -> Boolean): Int {
            assertTrue(action())
            shadowOf(Looper.getMainLooper()).idle()
            return blackout.visibility
        }

        assertEquals(View.VISIBLE, visibilityAfter(power::powerOff))
        assertEquals(View.GONE, visibilityAfter(power::powerOn))
        // togglePower works from the last state: after powerOn it blacks the screen out, and a
        // second toggle clears it again.
        assertEquals(View.VISIBLE, visibilityAfter(power::togglePower))
        assertEquals(View.GONE, visibilityAfter(power::togglePower))
    }

    @Test
    fun setVolumeClampsAboveTheMaximumAndRefusesANegativeLevel() {
        val power = PowerController(app)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        // A level above the maximum is clamped: max + 5 sets the stream to max and still returns
        // true. A level of -1 returns false and leaves the volume at max.
        assertTrue(power.setVolume(max + 5))
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertFalse(power.setVolume(-1))
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun toggleMuteFlipsTheMuteStateAndReturnsIt() {
        val power = PowerController(app)

        assertTrue(power.toggleMute())
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC))
        assertFalse(power.toggleMute())
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun powerStateFollowsTheDefaultDisplay() {
        val power = PowerController(app)
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())

        display.setState(Display.STATE_OFF)
        assertEquals("off", power.getPowerState())
        assertFalse(power.isDisplayOn())

        // STATE_DOZE maps to "standby" and counts as the display not being on.
        display.setState(Display.STATE_DOZE)
        assertEquals("standby", power.getPowerState())
        assertFalse(power.isDisplayOn())

        display.setState(Display.STATE_ON)
        assertEquals("on", power.getPowerState())
        assertTrue(power.isDisplayOn())
    }

    @Test
    fun capabilitySnapshotWithoutCecReportsBlackoutVolumeAndMuteOnly() {
        val snapshot = PowerController(app).capabilitySnapshot()

        assertEquals(DeviceCapabilityPayload.PowerControl(false, false, true), snapshot.powerControl)
        assertEquals(DeviceCapabilityPayload.InputControl(false, true), snapshot.inputControl)
        assertEquals(DeviceCapabilityPayload.AudioControl(true, true), snapshot.audioControl)
    }
}
