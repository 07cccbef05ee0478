package com.torvivan.nyc1.rfid

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun launcherStartShowsEmptyScreen() {
        val a = start()
        assertEquals("Sin ASN cargado: solo cuenta lo que lee", a.text(R.id.asn))
        for (id in listOf(R.id.stat_exp, R.id.stat_ok, R.id.stat_miss, R.id.stat_extra)) assertEquals("0", a.text(id))
        assertEquals("v1.0", a.text(R.id.version))
        assertEquals("Todo", a.text(R.id.f_all))
        assertEquals("Cargar ASN", a.text(R.id.btn_load))
        assertNotNull(a.supportActionBar)
    }
}
