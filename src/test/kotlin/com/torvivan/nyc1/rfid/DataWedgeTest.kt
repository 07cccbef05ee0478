/*
 * Checks how DataWedge.describeResult turns a DataWedge result intent into a status. It gives null
 * when the command identifier is not the app's own or no result is present, "ok" on success, and
 * otherwise a summary of the failing modules built from the per-module bundles in RESULT_LIST.
 */
package com.torvivan.nyc1.rfid

import android.content.Intent
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataWedgeTest {
    /**
     * Defaults to DataWedge.CMD_ID, the only identifier describeResult answers.
     */
    private fun result(id: String = DataWedge.CMD_ID) =
        Intent(DataWedge.RESULT_ACTION).putExtra("COMMAND_IDENTIFIER", id)
    private fun module(name: String, vararg kv: Pair<String, String>) =
        Bundle().apply { putString("MODULE", name); kv.forEach { (k, v) -> putString(k, v) } }
    private fun Intent.list(vararg b: Bundle) = putParcelableArrayListExtra("RESULT_LIST", arrayListOf(*b))

    @Test fun describeResultReadsOnlyOurCommand() {
        assertNull(DataWedge.describeResult(result("other").putExtra("RESULT", "SUCCESS")))
        assertNull(DataWedge.describeResult(result()))
        assertEquals("ok", DataWedge.describeResult(result().putExtra("RESULT", "SUCCESS")))
        // With no RESULT_LIST and no code, the expected text ends in a space.
        assertEquals("FAILURE ", DataWedge.describeResult(result().putExtra("RESULT", "FAILURE")))
        assertEquals("ok", DataWedge.describeResult(result().list(module("RFID", "RESULT" to "SUCCESS"))))
        // Successful modules are left out; each failing one shows its RESULT_CODE, else its
        // RESULT, else nothing after the colon.
        assertEquals("BARCODE: PLUGIN_DISABLED; KEYSTROKE: FAILURE; TOUCH: ",
            DataWedge.describeResult(result().list(module("RFID", "RESULT" to "SUCCESS"),
                module("BARCODE", "RESULT" to "FAILURE", "RESULT_CODE" to "PLUGIN_DISABLED"),
                module("KEYSTROKE", "RESULT" to "FAILURE"), module("TOUCH"))))
    }
}
