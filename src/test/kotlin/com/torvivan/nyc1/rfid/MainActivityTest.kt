/*
 * Drives MainActivity under Robolectric the way a user and the device would. Before each test a
 * DataWedgeStandIn is registered, so the activity's setup broadcast gets a reply and read() can
 * send scan payloads. Helpers start the activity, idle the main looper after each action so posted
 * work runs, answer the file picker through receiveResult, and read the counters, list rows and
 * latest toast or dialog. Each test then checks one job: start, DataWedge setup, counting and
 * autosave, loading an ASN, opening from another app, sorting and filters, export, clearing, and
 * restoring a saved session.
 */
package com.torvivan.nyc1.rfid

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.DataWedgeStandIn
import stubs.rows

/** One test per job of the main screen, driven as the app joins it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Three UPCs with quantities 3, 2 and 1, so 6 expected pairs; the second name holds a quoted
     * comma.
     */
    private val asn = "SKU,UPC,Nombre,Cantidad\nCAM-001,750001234569,Camisa azul,3\n" +
        "PAN-002,750009876549,\"Pantalón, negro\",2\nGOR-003,750001111112,Gorra,1\n"
    // A twice (once lowercased), A2, C (not in the ASN), D, and one tag that is not SGTIN.
    private val reads = "$A1 ${A1.lowercase()}\n$A2;$C1,$D1 $OTHER"
    private lateinit var dataWedge: DataWedgeStandIn

    @Before fun device() { dataWedge = DataWedgeStandIn(app) }

    /**
     * Broadcast delivery and UI updates only show up after the main looper runs what was posted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun start(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    private fun view(name: String, text: String) = Intent(Intent.ACTION_VIEW, file(name, text))
    /**
     * Writes the text into the cache dir and returns a file: Uri to it.
     */
    private fun file(name: String, text: String) = Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })
    private fun read(payload: String) { dataWedge.read(payload); idle() }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.counters() =
        listOf(R.id.asn, R.id.stat_exp, R.id.stat_ok, R.id.stat_miss, R.id.stat_extra).map { text(it) }
    private fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    /**
     * Takes the activity's latest startActivityForResult request and answers it with RESULT_OK and
     * the uri, as if the user picked that file. It returns the request so its extras can be
     * checked.
     */
    private fun MainActivity.answer(uri: Uri): Intent {
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        return started.intent
    }
    /**
     * The BUTTON_* constant picks which button of the newest dialog is clicked.
     */
    private fun press(button: Int) { ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun launcherStartShowsEmptyScreen() {
        val a = start().get()
        // With no ASN, the first counter shows a notice instead of a name.
        assertEquals(listOf("Sin ASN cargado: solo cuenta lo que lee", "0", "0", "0", "0"), a.counters())
        assertEquals("v1.0", a.text(R.id.version))
        assertEquals("Todo", a.text(R.id.f_all))
        assertEquals("Cargar ASN", a.text(R.id.btn_load))
        assertNotNull(a.supportActionBar)
    }

    @Test fun resumeConfiguresDataWedgeAndShowsItsReply() {
        val a = start().get()
        // Exactly one DataWedge API broadcast goes out on start, and it asks for COMPLETE_RESULT.
        val sent = shadowOf(app).broadcastIntents.filter { it.action == "com.symbol.datawedge.api.ACTION" }
        assertEquals(1, sent.size)
        assertEquals("COMPLETE_RESULT", sent[0].getStringExtra("SEND_RESULT"))
        // "listo" reflects the reply the receiver registered in @Before sent back.
        assertEquals("0 tags leídos · DataWedge: listo", a.text(R.id.info))
    }

    @Test fun noDataWedgeReplyIsShownAfterFourSeconds() {
        // With the receiver gone nothing answers, so the status stays "configurando…" until a
        // timeout between 3 and 4 seconds.
        app.unregisterReceiver(dataWedge)
        val a = start().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("0 tags leídos · DataWedge: configurando…", a.text(R.id.info))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("0 tags leídos · DataWedge: sin respuesta (¿es un equipo Zebra?)", a.text(R.id.info))
    }

    @Test fun readsAreCountedOnceAndSavedTwoSecondsLater() {
        val a = start().get()
        read(reads)
        // No ASN is loaded, so all five distinct tags count as extra; the one non-SGTIN tag is
        // OTHER.
        assertEquals(listOf("Sin ASN cargado: solo cuenta lo que lee", "0", "0", "0", "5"), a.counters())
        assertEquals("5 tags leídos · 1 no SGTIN · DataWedge: listo", a.text(R.id.info))
        // The lowercased A1 is not counted again, so A1 and A2 give 2.
        assertEquals(listOf("750001234569", "no está en el ASN", "2", "sobran 2"), rows(a)[0])
        val saved = File(a.filesDir, "audit.json")
        // Saving is delayed: nothing is written right after the read, but the file holds the tags
        // 2 seconds later.
        assertFalse(saved.exists())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(saved.readText().contains(A2))
    }

    @Test fun loadButtonLoadsAnAsnAndKeepsItWhenTheNextFileIsBad() {
        val a = start().get()
        a.click(R.id.btn_load)
        a.answer(file("asn.csv", asn))
        // 6 pairs is 3 + 2 + 1.
        assertEquals("3 UPC cargados · 6 pares esperados", toast())
        // The name is the file name without .csv, and all 6 are missing until read.
        assertEquals(listOf("asn", "6", "0", "6", "0"), a.counters())

        a.click(R.id.btn_load)
        a.answer(file("bad.csv", "UPC,Nombre\n750001234569,Camisa\n"))
        assertEquals("Faltan columnas UPC y Quantity (encontré: UPC, Nombre)",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The bad file's error shows in a dialog, and the ASN already loaded is kept unchanged.
        assertEquals(listOf("asn", "6", "0", "6", "0"), a.counters())

        read(reads)
        a.click(R.id.btn_load)
        a.answer(file("asn2.csv", "UPC,Qty\n750009876549,4\n"))
        // Because reads exist, loading asks first; the positive button drops the reads, so all 4
        // expected are missing.
        press(AlertDialog.BUTTON_POSITIVE) // Empezar de cero
        assertEquals(listOf("asn2", "4", "0", "4", "0"), a.counters())
    }

    @Test fun asnOpenedFromAnotherAppIsLoaded() {
        // A file opened with ACTION_VIEW is loaded at start and named after the file.
        assertEquals(listOf("pedido", "6", "0", "6", "0"), start(view("pedido.csv", asn)).get().counters())
    }

    @Test fun rowsAreSortedAndFilteredByTheChips() {
        val a = start().get()
        read(reads)
        a.click(R.id.btn_load)
        a.answer(file("asn.csv", asn))
        // The neutral button keeps the earlier reads and counts them against the new ASN.
        press(AlertDialog.BUTTON_NEUTRAL) // Conservar lecturas
        // Missing rows come first, larger shortfall first (2 then 1), then the unlisted extra,
        // then OK. Listed rows show the SKU as title and read / expected.
        assertEquals(listOf(
            listOf("PAN-002", "750009876549 · Pantalón, negro", "0 / 2", "faltan 2"),
            listOf("CAM-001", "750001234569 · Camisa azul", "2 / 3", "faltan 1"),
            listOf("750005555554", "no está en el ASN", "1", "sobran 1"),
            listOf("GOR-003", "750001111112 · Gorra", "1 / 1", "✓")), rows(a))
        // 3 OK is 2 CAM-001 + 1 GOR-003; 3 missing is 2 PAN-002 + 1 CAM-001; 2 extra is
        // 750005555554 and the non-SGTIN tag.
        assertEquals(listOf("asn", "6", "3", "3", "2"), a.counters())

        a.click(R.id.f_ok)
        // The OK chip leaves only matching rows and becomes the only selected chip.
        assertEquals(listOf("GOR-003"), rows(a).map { it[0] })
        assertTrue(a.findViewById<View>(R.id.f_ok).isSelected)
        assertFalse(a.findViewById<View>(R.id.f_all).isSelected)
    }

    @Test fun exportWritesTheChosenCsv() {
        val a = start().get()
        a.click(R.id.btn_export)
        // With nothing read, export shows only a toast and no dialog.
        assertEquals("No hay nada que exportar", toast())

        read(reads)
        a.click(R.id.btn_export)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // Lista de tags (EPC)
        val out = File(app.cacheDir, "out.csv")
        val asked = a.answer(Uri.fromFile(out))
        // The suggested name holds the export kind, a date and a four-digit time.
        assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("RFID_epc_\\d{4}-\\d\\d-\\d\\d_\\d{4}\\.csv")))
        assertEquals("Guardado", toast())
        assertEquals(listOf("epc,upc,serial", "$A1,750001234569,1"), out.readLines().take(2))
    }

    @Test fun clearWipesTheReadsAndKeepsTheAsn() {
        val a = start(view("asn.csv", asn)).get()
        read(reads)
        a.click(R.id.btn_clear)
        // Confirming drops every read but keeps the ASN loaded at start.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("asn", "6", "0", "6", "0"), a.counters())
        assertEquals("0 tags leídos · DataWedge: listo", a.text(R.id.info))
    }

    @Test fun sessionIsSavedOnPauseRestoredOnStartAndIgnoredWhenCorrupt() {
        // pause() saves the session, and a plain launch restores the ASN and the counts.
        start(view("asn.csv", asn)).also { read(reads) }.pause()
        assertEquals(listOf("asn", "6", "3", "3", "2"), start().get().counters())

        // An unreadable save file is ignored, and the screen starts empty instead of failing.
        File(app.filesDir, "audit.json").writeText("{corrupt")
        assertEquals(listOf("Sin ASN cargado: solo cuenta lo que lee", "0", "0", "0", "0"), start().get().counters())
    }
}
