// Stand-in for DataWedge and the RFID reader of a Zebra handheld, which exist only on the device.
// It answers the app's SET_CONFIG broadcast as DataWedge does and delivers reads as the kept profile
// says. Compiled with the tests; the app itself never sees this class.
package stubs

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat

class DataWedgeStandIn(private val ctx: Context) : BroadcastReceiver() {
    private var profile: Bundle? = null

    init {
        ContextCompat.registerReceiver(ctx, this, IntentFilter("com.symbol.datawedge.api.ACTION"),
            ContextCompat.RECEIVER_EXPORTED)
    }

    override fun onReceive(c: Context, i: Intent) {
        // Here each SET_CONFIG replaces the whole kept profile, and its profile name and app list
        // are not looked at. DataWedge keeps profiles by name and sends reads only to the app a
        // profile is tied to.
        profile = i.getBundleExtra("com.symbol.datawedge.api.SET_CONFIG") ?: return
        val send = i.getStringExtra("SEND_RESULT")
        if (send == null || send.equals("false", ignoreCase = true)) return
        val results = ArrayList(plugins().map { p ->
            val name = p.getString("PLUGIN_NAME")
            Bundle().apply {
                putString("MODULE", name)
                if (name in KNOWN) putString("RESULT", "SUCCESS")
                else { putString("RESULT", "FAILURE"); putString("RESULT_CODE", "PLUGIN_NOT_SUPPORTED") }
            }
        })
        ctx.sendBroadcast(Intent("com.symbol.datawedge.api.RESULT_ACTION")
            .putExtra("COMMAND_IDENTIFIER", i.getStringExtra("COMMAND_IDENTIFIER"))
            .putParcelableArrayListExtra("RESULT_LIST", results))
    }

    /** The reader's trigger: one read of [payload], sent as the profile's intent output. */
    fun read(payload: String) {
        fun param(plugin: String, key: String) = plugins().firstOrNull { it.getString("PLUGIN_NAME") == plugin }
            ?.getBundle("PARAM_LIST")?.getString(key)
        if (param("RFID", "rfid_input_enabled") != "true" || param("INTENT", "intent_output_enabled") != "true") return
        ctx.sendBroadcast(Intent(param("INTENT", "intent_action"))
            .putExtra("com.symbol.datawedge.data_string", payload))
    }

    @Suppress("DEPRECATION")
    private fun plugins(): List<Bundle> = profile?.getParcelableArrayList<Bundle>("PLUGIN_CONFIG").orEmpty()

    private companion object {
        val KNOWN = setOf("RFID", "BARCODE", "INTENT", "KEYSTROKE")
    }
}
