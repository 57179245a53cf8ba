package stubs

/**
 * Stand-in for the TV's HDMI-CEC control service ("hdmi_control"), which Robolectric does not
 * publish. Compiled with the tests only. It has just the members PowerController reaches by
 * reflection: a playback client that records each key sent to it, and an input control over the
 * inputs named here that records the one selected. No device is driven.
 */
class HdmiCecStandIn(vararg inputNames: String) {
    val playbackClient = PlaybackClient()
    val inputControlManager = InputControl(inputNames.map { Input(it) })

    class PlaybackClient {
        /** Each key sent: its code, and true when pressed, false when released. */
        val sentKeys = mutableListOf<Pair<Int, Boolean>>()

        fun sendKeyEvent(keyCode: Int, isPressed: Boolean): Boolean {
            sentKeys += keyCode to isPressed
            return true
        }
    }

    class InputControl(val inputDevices: List<Input>) {
        var selected: Input? = null
            private set

        /** Returns 0, success. */
        fun selectInput(input: Input): Int {
            selected = input
            return 0
        }
    }

    /** An input that is its own device info. */
    class Input(val displayName: String) {
        val hdmiDeviceInfo: Input get() = this
    }
}
