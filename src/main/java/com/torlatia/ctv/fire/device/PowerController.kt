/*
 * Powers the TV on or off, switches HDMI inputs, sets volume and mute, and reports device
 * capabilities and display state. At construction it looks up the hdmi_control system service and
 * its playback client by reflection. When that client exists, power calls send CEC key presses
 * through it. Otherwise they fall back to a local broadcast of the blackout overlay action.
 * blackoutEnabled is the only power state the class keeps itself, and capabilitySnapshot gathers
 * the supports checks into one payload for reporting.
 */
package com.torlatia.ctv.fire.device

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torlatia.ctv.core.models.DeviceCapabilityPayload
import com.torlatia.ctv.fire.AgentConfig

/** Hardware control abstraction that wraps HDMI-CEC, audio and display state, with blackout overlay fallbacks. */
class PowerController(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private val broadcastManager = LocalBroadcastManager.getInstance(context)

    /**
     * Both are typed Any because they are reached only through reflection. A null playbackClient
     * is what makes every CEC path report unsupported.
     */
    private var hdmiControlManager: Any? = null
    private var playbackClient: Any? = null
    /**
     * Caches the first supportsCec answer. playbackClient is set only in init, so the cached value
     * never goes stale.
     */
    private var cecSupported: Boolean? = null
    /**
     * Reflects only what setBlackout last sent. CEC power calls leave it unchanged.
     */
    private var blackoutEnabled: Boolean = false

    /**
     * Read once, on the first supportsVolumeControl call.
     */
    private val volumeFixed: Boolean by lazy { audioManager.isVolumeFixed }

    init {
        initHdmiControlManager()
    }

    private fun initHdmiControlManager() {
        try {
            // getSystemService returns null for a service name the device does not offer, which
            // leaves CEC off without an exception.
            hdmiControlManager = context.getSystemService(HDMI_CONTROL_SERVICE)
            if (hdmiControlManager != null) {
                Log.d(TAG, "HdmiControlManager obtained successfully")
                // Try to get the playback client for CEC commands
                val getPlaybackClient = hdmiControlManager!!.javaClass.getMethod("getPlaybackClient")
                // Any reflection failure lands in the catch below, which clears both fields so the
                // device is treated as having no CEC.
                playbackClient = getPlaybackClient.invoke(hdmiControlManager)
                Log.d(TAG, "PlaybackClient: ${if (playbackClient != null) "available" else "null"}")
            }
        } catch (e: Exception) {
            Log.d(TAG, "HDMI-CEC not available on this device: ${e.message}")
            hdmiControlManager = null
            playbackClient = null
        }
    }

    fun powerOn(): Boolean {
        if (supportsCec()) {
            // Returns whether both the press and the release were accepted. The blackout fallback
            // below always returns true, because the broadcast has no result to check.
            return sendPlaybackKey(KeyEvent.KEYCODE_WAKEUP)
        }
        // Fallback: disable blackout overlay if active
        setBlackout(false)
        return true
    }

    fun powerOff(): Boolean {
        if (supportsCec()) {
            return sendPlaybackKey(KeyEvent.KEYCODE_SLEEP)
        }
        setBlackout(true)
        return true
    }

    fun togglePower(): Boolean {
        if (supportsCec()) {
            return sendPlaybackKey(KeyEvent.KEYCODE_POWER)
        }
        // Flips the last state sent. For example, false sends true and shows the blackout.
        setBlackout(!blackoutEnabled)
        return true
    }

    fun supportsCec(): Boolean {
        if (cecSupported == null) {
            cecSupported = playbackClient != null
        }
        return cecSupported == true
    }

    fun supportsInputSwitching(): Boolean {
        // Input switching needs API 33 or later as well as a CEC playback client.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && supportsCec()
    }

    fun supportsVolumeControl(): Boolean = !volumeFixed

    /**
     * Mute and soft blackout are always reported as supported, with no device check.
     */
    fun supportsMute(): Boolean = true

    fun supportsSoftBlackout(): Boolean = true

    fun setBlackout(enabled: Boolean) {
        blackoutEnabled = enabled
        // LocalBroadcastManager delivers only to receivers registered inside this process.
        broadcastManager.sendBroadcast(
            Intent(AgentConfig.OVERLAY_INTENT_BLACKOUT)
                .putExtra("enabled", enabled),
        )
    }

    fun selectInput(source: String?): Boolean {
        if (!supportsInputSwitching()) return false
        
        return try {
            // Use reflection to access InputControlManager (API 33+)
            val inputControlManager = hdmiControlManager?.let {
                val getInputControl = it.javaClass.getMethod("getInputControlManager")
                getInputControl.invoke(it)
            } ?: return false

            // Get available inputs
            val getInputDevices = inputControlManager.javaClass.getMethod("getInputDevices")
            // A result that is not a List ends the call with false instead of throwing.
            val inputs = getInputDevices.invoke(inputControlManager) as? List<*> ?: return false
            
            // Find matching input by source name
            val targetInput = if (source == null) {
                // A null source picks the first input. An empty list yields null, and the elvis
                // below returns false.
                inputs.firstOrNull()
            } else {
                inputs.firstOrNull { input ->
                    try {
                        val getHdmiDeviceInfo = input?.javaClass?.getMethod("getHdmiDeviceInfo")
                        val deviceInfo = getHdmiDeviceInfo?.invoke(input)
                        val getDisplayName = deviceInfo?.javaClass?.getMethod("getDisplayName")
                        val displayName = getDisplayName?.invoke(deviceInfo) as? String
                        // Names are compared case-insensitively, so "abc" matches "ABC". An input
                        // whose lookup throws simply fails to match instead of aborting the
                        // search.
                        displayName?.equals(source, ignoreCase = true) == true
                    } catch (e: Exception) {
                        false
                    }
                }
            } ?: return false

            // Select the input
            val selectInput = inputControlManager.javaClass.getMethod(
                "selectInput",
                targetInput.javaClass,
            )
            // The method is looked up by the runtime class of the chosen input. A non-Int result
            // becomes -1, so only an explicit 0 counts as success.
            val result = selectInput.invoke(inputControlManager, targetInput) as? Int ?: -1
            result == 0 // SUCCESS
        } catch (ex: Exception) {
            Log.w(TAG, "selectInput failed", ex)
            false
        }
    }

    fun setVolume(level: Int): Boolean {
        if (!supportsVolumeControl()) return false
        // Negative levels are rejected and high levels are clamped. For example, a max of 15 and a
        // level of 40 sets 15. Flags of 0 show no volume UI.
        if (level < 0) return false
        val stream = AudioManager.STREAM_MUSIC
        val max = audioManager.getStreamMaxVolume(stream)
        val target = level.coerceIn(0, max)
        audioManager.setStreamVolume(stream, target, 0)
        return true
    }

    fun toggleMute(): Boolean {
        val stream = AudioManager.STREAM_MUSIC
        // The mute state is read first, then the opposite adjustment is sent. The returned value
        // is the expected new muted state, not a re-read of the stream.
        val isMuted = audioManager.isStreamMute(stream)
        audioManager.adjustStreamVolume(
            stream,
            if (isMuted) AudioManager.ADJUST_UNMUTE else AudioManager.ADJUST_MUTE,
            0,
        )
        // Return new state: if we just unmuted, it's not muted; if we just muted, it is muted
        return !isMuted
    }

    /**
     * ddcAvailable is fixed at false and hdmiCecIndependentOfSystemPower at true. The other fields
     * come from the supports checks.
     */
    fun capabilitySnapshot(): DeviceCapabilityPayload {
        return DeviceCapabilityPayload(
            powerControl = DeviceCapabilityPayload.PowerControl(
                cecAvailable = supportsCec(),
                ddcAvailable = false,
                softBlackout = supportsSoftBlackout(),
            ),
            inputControl = DeviceCapabilityPayload.InputControl(
                supported = supportsInputSwitching(),
                hdmiCecIndependentOfSystemPower = true,
            ),
            audioControl = DeviceCapabilityPayload.AudioControl(
                volumeAdjustable = supportsVolumeControl(),
                muteSupported = supportsMute(),
            ),
            environmentSensors = DeviceCapabilityPayload.EnvironmentSensors(),
        )
    }

    private fun sendPlaybackKey(keyCode: Int): Boolean {
        val client = playbackClient ?: return false
        return try {
            val sendKeyEvent = client.javaClass.getMethod(
                "sendKeyEvent",
                Int::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType
            )
            // The release is sent even when the press failed. A non-Boolean result counts as
            // false, and both must be true.
            val pressResult = sendKeyEvent.invoke(client, keyCode, true) as? Boolean ?: false
            val releaseResult = sendKeyEvent.invoke(client, keyCode, false) as? Boolean ?: false
            pressResult && releaseResult
        } catch (ex: Exception) {
            Log.w(TAG, "sendPlaybackKey failed for keyCode $keyCode", ex)
            false
        }
    }

    /** Returns current blackout state for reporting */
    fun currentBlackoutState(): Boolean = blackoutEnabled

    /** Check if display is currently on */
    fun isDisplayOn(): Boolean {
        return try {
            // Check the state of every display
            val displays = displayManager.displays
            // Returns true if any display is on. An empty display list gives false.
            for (display in displays) {
                if (display.state == Display.STATE_ON) {
                    return true
                }
            }
            false
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check display state: ${e.message}")
            // A failed check reports the display as on.
            true // Assume on if we can't check
        }
    }

    /** Get power state as string for reporting */
    fun getPowerState(): String {
        return try {
            // State of the primary display
            val primaryDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
            // A null primary display falls to "unknown". The doze and suspend states map to
            // "standby", and VR maps to "on".
            when (primaryDisplay?.state) {
                Display.STATE_ON -> "on"
                Display.STATE_OFF -> "off"
                Display.STATE_DOZE -> "standby"
                Display.STATE_DOZE_SUSPEND -> "standby"
                Display.STATE_ON_SUSPEND -> "standby"
                Display.STATE_VR -> "on"
                else -> "unknown"
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get power state: ${e.message}")
            "unknown"
        }
    }

    companion object {
        private const val TAG = "PowerController"
        /**
         * The string name under which initHdmiControlManager requests the HDMI control service.
         */
        private const val HDMI_CONTROL_SERVICE = "hdmi_control"
    }
}
