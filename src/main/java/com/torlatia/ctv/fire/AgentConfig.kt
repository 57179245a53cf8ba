/*
 * Holds the agent's fixed settings as compile-time constants and builds one core AgentConfig from
 * the server addresses, heartbeat path, preferences file name and the two overlay broadcast
 * actions. Other classes read the constants directly: PowerController broadcasts
 * OVERLAY_INTENT_BLACKOUT, and the application's crash handler writes into the SHARED_PREFS file.
 * Changing a value here therefore changes it for those readers as well as for coreConfig.
 */
package com.torlatia.ctv.fire

/**
 * Agent-level configuration for the Trillboard CTV Agent.
 *
 * Shared API/Socket settings are handed to the core AgentConfig.
 * Android-specific constants (intent actions, prefs keys) stay here.
 */
object AgentConfig {
    /**
     * The const vals it uses are compile-time constants, so they can be declared after this
     * property.
     */
    val coreConfig = com.torlatia.ctv.core.AgentConfig(
        apiBaseUrl = API_BASE_URL,
        socketUrl = SOCKET_URL,
        heartbeatPath = HEARTBEAT_PATH,
        sharedPrefsName = SHARED_PREFS,
        overlayRefreshAction = OVERLAY_INTENT_REFRESH,
        overlayBlackoutAction = OVERLAY_INTENT_BLACKOUT
    )

    /**
     * API_BASE_URL and SOCKET_URL go into coreConfig as they are, and HEARTBEAT_PATH is handed
     * over as a separate path rather than joined to the base URL here.
     */
    const val API_BASE_URL = "https://api.torlatia.com"
    const val SOCKET_URL = "https://chat.torlatia.com"
    const val HEARTBEAT_PATH = "/openrtb/v1/heartbeat"

    /**
     * 30_000L ms is 30 seconds between heartbeats, and COMMAND_RETRY_MS of 5000L is 5 seconds.
     */
    const val HEARTBEAT_INTERVAL_MS = 30_000L
    const val COMMAND_RETRY_MS = 5000L
    const val DEFAULT_KIOSK_PIN = "0000"

    const val SHARED_PREFS = "trillboard_agent_prefs"
    const val PREF_DEVICE_TOKEN = "device_token"
    
    const val PREF_SCREEN_ID = "screen_id"
    const val PREF_FINGERPRINT = "fingerprint"
    const val PREF_LAST_TELEMETRY = "last_telemetry"
    const val PREF_KIOSK_PIN = "kiosk_pin"
    const val PREF_AUTO_WAKE_ENABLED = "auto_wake_enabled"
    const val PREF_SOFT_KIOSK_ENABLED = "soft_kiosk_enabled"

    const val INTENT_WATCHDOG_CHECK = "com.torlatia.ctv.fire.WATCHDOG_CHECK"

    const val INTENT_CLEAR_CACHE = "com.torlatia.ctv.fire.CLEAR_CACHE"
    const val INTENT_MAINTENANCE_CYCLE = "com.torlatia.ctv.fire.MAINTENANCE_CYCLE"
    const val INTENT_KIOSK_CONTROL = "com.torlatia.ctv.fire.KIOSK_CONTROL"
    const val INTENT_EDGE_AI_PERMISSION_PROMPT = "com.torlatia.ctv.fire.EDGE_AI_PERMISSION_PROMPT"

    /**
     * COMMAND_CHANNEL and DEVICE_COMMAND_EVENT hold the same string, so changing one without the
     * other makes them differ.
     */
    const val COMMAND_CHANNEL = "deviceCommand"
    const val DEVICE_COMMAND_EVENT = "deviceCommand"
    const val DEVICE_COMMAND_ACK_EVENT = "deviceCommandAck"
    const val COMMAND_ACK_STATUS_ACKED = "acked"
    const val COMMAND_ACK_STATUS_FAILED = "failed"

    /**
     * Both actions go into coreConfig. The blackout action is also sent by
     * PowerController.setBlackout with a boolean "enabled" extra.
     */
    const val OVERLAY_INTENT_REFRESH = "com.torlatia.ctv.fire.REFRESH_OVERLAY"
    const val OVERLAY_INTENT_BLACKOUT = "com.torlatia.ctv.fire.BLACKOUT_OVERLAY"

    const val PRIVATE_MESSAGE_EVENT = "privateMessage"
}
