package com.torlatia.ctv.core

/**
 * Shared API/Socket settings handed over by each platform agent.
 */
data class AgentConfig(
    val apiBaseUrl: String,
    val socketUrl: String,
    val heartbeatPath: String,
    val sharedPrefsName: String,
    val overlayRefreshAction: String,
    val overlayBlackoutAction: String,
)
