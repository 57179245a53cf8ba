/*
 * Groups the power, input and audio flags an agent reports for a device into one value. The three
 * flag groups are data classes and compare by value, which the tests rely on in assertEquals;
 * EnvironmentSensors is a plain class with no fields.
 */
package com.torlatia.ctv.core.models

/** What the device can control, as reported by its agent. */
data class DeviceCapabilityPayload(
    val powerControl: PowerControl,
    val inputControl: InputControl,
    val audioControl: AudioControl,
    val environmentSensors: EnvironmentSensors,
) {
    data class PowerControl(
        val cecAvailable: Boolean,
        val ddcAvailable: Boolean,
        val softBlackout: Boolean,
    )

    data class InputControl(
        val supported: Boolean,
        val hdmiCecIndependentOfSystemPower: Boolean,
    )

    data class AudioControl(
        val volumeAdjustable: Boolean,
        val muteSupported: Boolean,
    )

    /** The Fire TV agent reports no environment sensors. */
    class EnvironmentSensors
}
