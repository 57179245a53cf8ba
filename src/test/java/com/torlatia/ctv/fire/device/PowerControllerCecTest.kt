package com.torlatia.ctv.fire.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.KeyEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torlatia.ctv.core.models.DeviceCapabilityPayload
import com.torlatia.ctv.fire.AgentConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import stubs.HdmiCecStandIn

@RunWith(RobolectricTestRunner::class)
class PowerControllerCecTest {

    private val standIn = HdmiCecStandIn("HDMI 1", "Set-top Box")
    private val inputs = standIn.inputControlManager
    private lateinit var power: PowerController

    @Before
    fun publishTheStandInAndBuildPowerController() {
        val app = RuntimeEnvironment.getApplication()
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService("hdmi_control", standIn)
        power = PowerController(app)
    }

    @Test
    fun powerOnSendsWakeupPressedThenReleasedAndNoBlackout() {
        var blackoutBroadcasts = 0
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    blackoutBroadcasts++
                }
            },
            IntentFilter(AgentConfig.OVERLAY_INTENT_BLACKOUT),
        )

        assertTrue(power.powerOn())
        // Idling the main looper delivers any pending local broadcast. A zero count afterwards
        // therefore means no blackout broadcast was sent, not merely that none was delivered yet.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            listOf(KeyEvent.KEYCODE_WAKEUP to true, KeyEvent.KEYCODE_WAKEUP to false),
            standIn.playbackClient.sentKeys,
        )
        assertEquals(0, blackoutBroadcasts)
    }

    @Test
    fun selectInputMatchesNamesIgnoringCaseAndTakesTheFirstForNull() {
        assertTrue(power.selectInput("set-top box"))
        assertSame(inputs.inputDevices[1], inputs.selected)

        // A name that matches no input returns false and leaves the earlier selection in place.
        assertFalse(power.selectInput("HDMI 3"))
        assertSame(inputs.inputDevices[1], inputs.selected)

        // Null selects the first input in the list, here "HDMI 1".
        assertTrue(power.selectInput(null))
        assertSame(inputs.inputDevices[0], inputs.selected)
    }

    @Test
    fun capabilitySnapshotReportsCecAndInputSwitching() {
        val snapshot = power.capabilitySnapshot()

        assertEquals(DeviceCapabilityPayload.PowerControl(true, false, true), snapshot.powerControl)
        assertEquals(DeviceCapabilityPayload.InputControl(true, true), snapshot.inputControl)
    }
}
