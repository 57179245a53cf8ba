/*
 * Fills the screen with one black view, hidden at start, and shows or hides it whenever a local
 * broadcast with the blackout action arrives. The receiver is registered at the end of onCreate,
 * after blackoutView is assigned, because it writes that lateinit field. It is unregistered in
 * onDestroy before the superclass call.
 */
package com.torlatia.ctv.fire

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Launcher screen and target of the crash restart. Shows the blackout overlay that
 * PowerController asks for when the TV has no HDMI-CEC.
 */
class MainActivity : Activity() {

    private lateinit var blackoutView: View

    private val blackoutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing "enabled" extra counts as false, so a broadcast without it hides the
            // overlay.
            val enabled = intent.getBooleanExtra("enabled", false)
            blackoutView.visibility = if (enabled) View.VISIBLE else View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        blackoutView = View(this).apply {
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
        }
        setContentView(
            blackoutView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(blackoutReceiver, IntentFilter(AgentConfig.OVERLAY_INTENT_BLACKOUT))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(blackoutReceiver)
        super.onDestroy()
    }
}
