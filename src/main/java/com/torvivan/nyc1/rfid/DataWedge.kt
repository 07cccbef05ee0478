package com.torvivan.nyc1.rfid

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * DataWedge automation: one broadcast configures DW itself to act as the RFID reader.
 * Only the RFID input plugin is enabled; barcode input and keystroke output are turned off,
 * and reads are delivered as a broadcast intent.
 */
object DataWedge {
    private const val API = "com.symbol.datawedge.api.ACTION"
    const val RESULT_ACTION = "com.symbol.datawedge.api.RESULT_ACTION"
    private const val EXTRA_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG"
    const val CMD_ID = "rfidnyc1-setconfig"
    const val PROFILE = "RFID NYC1"
    const val SCAN_ACTION = "com.torvivan.nyc1.rfid.SCAN"     // intent output delivers reads here
    const val EXTRA_DATA = "com.symbol.datawedge.data_string"

    private fun paramList(vararg kv: Pair<String, String>) = Bundle().apply {
        kv.forEach { (k, v) -> putString(k, v) }
    }

    private fun plugin(name: String, params: Bundle) = Bundle().apply {
        putString("PLUGIN_NAME", name)
        // "false" merges these params into the plugin's existing settings instead of resetting the
        // unlisted ones to defaults.
        putString("RESET_CONFIG", "false")
        putBundle("PARAM_LIST", params)
    }

    fun configure(ctx: Context) {
        val plugins = arrayListOf(
            // RFID reader — the only input enabled.
            plugin("RFID", paramList(
                "rfid_input_enabled" to "true",
                "rfid_hardware_trigger_enabled" to "true",
                "rfid_trigger_mode" to "0",
                "rfid_filter_duplicate_tags" to "true",
                "rfid_beeper_enable" to "true",
                "rfid_led_enable" to "true"
            )),
            // Barcode (laser/camera) input off.
            plugin("BARCODE", paramList("scanner_input_enabled" to "false")),
            // Deliver RFID reads as a broadcast intent to our receiver.
            plugin("INTENT", paramList(
                "intent_output_enabled" to "true",
                "intent_action" to SCAN_ACTION,
                "intent_delivery" to "2"                    // 2 = broadcast
            )),
            // Keystroke output off; reads arrive via intent only.
            plugin("KEYSTROKE", paramList("keystroke_output_enabled" to "false"))
        )

        val app = Bundle().apply {
            putString("PACKAGE_NAME", ctx.packageName)
            // "*" binds the profile to every activity of this package.
            putStringArray("ACTIVITY_LIST", arrayOf("*"))
        }
        val profile = Bundle().apply {
            putString("PROFILE_NAME", PROFILE)
            putString("PROFILE_ENABLED", "true")
            putString("CONFIG_MODE", "CREATE_IF_NOT_EXIST")
            putParcelableArrayList("PLUGIN_CONFIG", plugins)
            putParcelableArray("APP_LIST", arrayOf(app))
        }

        val i = Intent(API)
        i.putExtra(EXTRA_SET_CONFIG, profile)
        // COMPLETE_RESULT asks DataWedge to broadcast a result on RESULT_ACTION, and the
        // identifier is echoed back so describeResult can match it against CMD_ID.
        i.putExtra("SEND_RESULT", "COMPLETE_RESULT")
        i.putExtra("COMMAND_IDENTIFIER", CMD_ID)
        ctx.sendBroadcast(i)
    }

    /** Summarize a DataWedge result for the UI/log, or null if it isn't a result of our command. */
    fun describeResult(i: Intent): String? {
        // Results from other apps or other commands are ignored rather than reported.
        if (i.getStringExtra("COMMAND_IDENTIFIER") != CMD_ID) return null
        // A multi-plugin config reports one Bundle per module, and any entry that isn't a Bundle
        // is dropped.
        val list: List<Bundle>? = (i.extras?.get("RESULT_LIST") as? ArrayList<*>)
            ?.filterIsInstance<Bundle>()
        if (!list.isNullOrEmpty()) {
            // A module whose RESULT is missing or anything other than SUCCESS counts as failed.
            val failed = list.filter { it.getString("RESULT") != "SUCCESS" }
            return if (failed.isEmpty()) "ok"
            else failed.joinToString("; ") { b ->
                "${b.getString("MODULE") ?: ""}: ${b.getString("RESULT_CODE") ?: b.getString("RESULT") ?: ""}"
            }
        }
        // Without a per-module list, fall back to the top-level RESULT, and return null if there
        // is none.
        val top = i.getStringExtra("RESULT") ?: return null
        return if (top == "SUCCESS") "ok" else "$top ${i.getBundleExtra("RESULT_INFO") ?: ""}"
    }
}
