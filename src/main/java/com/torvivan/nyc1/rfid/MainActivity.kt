/*
 * Runs a single-screen RFID audit: DataWedge scan broadcasts feed payloads into one Audit
 * instance, which is compared with an expected list loaded from a picked or shared file, and the
 * result is shown as summary counts plus a list that can be filtered by status. The Audit state is
 * stored as JSON in audit.json in app-private storage. It is restored in onCreate, saved on pause,
 * after loads and clears, and about two seconds after scans. The scan receiver is only registered
 * between onResume and onPause, so reads arrive only while the screen is in front. An export is
 * first stored in pendingExport, and it is written when the document picker returns a Uri.
 */
package com.torvivan.nyc1.rfid

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private val audit = Audit()
    private val adapter = LineAdapter()
    /**
     * A null value shows every status. The filter buttons set it and refresh reads it.
     */
    private var filter: Audit.Status? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * The value starts out ending in "configurando…". The four-second check in onResume only
     * replaces it while it still has that ending, so a DataWedge reply that arrives first is kept.
     */
    private var dwStatus = "DataWedge: configurando…"
    /**
     * Milliseconds of the last scan that changed the audit.
     */
    private var lastRead = 0L

    /**
     * Lazy because filesDir needs the Context, which is not ready when fields are initialised.
     */
    private val stateFile by lazy { File(filesDir, "audit.json") }

    private lateinit var tvAsn: TextView
    private lateinit var tvExp: TextView
    private lateinit var tvOk: TextView
    private lateinit var tvMiss: TextView
    private lateinit var tvExtra: TextView
    private lateinit var tvInfo: TextView

    /**
     * Each button is paired with the status it selects. The null pair means "all".
     */
    private lateinit var filterButtons: List<Pair<Button, Audit.Status?>>

    // -------- receptores --------

    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                DataWedge.SCAN_ACTION -> {
                    // A broadcast without the data extra is ignored.
                    val payload = i.getStringExtra(DataWedge.EXTRA_DATA) ?: return
                    // Redraws and a save are only scheduled when addPayload returns more than
                    // zero, so repeated reads that add nothing cause no work.
                    if (audit.addPayload(payload) > 0) {
                        lastRead = System.currentTimeMillis()
                        refresh()
                        scheduleSave()
                    }
                }
                DataWedge.RESULT_ACTION -> {
                    // A null description is ignored. "ok" becomes the ready text, and any other
                    // text is shown after the prefix.
                    DataWedge.describeResult(i)?.let {
                        dwStatus = if (it == "ok") "DataWedge: listo" else "DataWedge: $it"
                        renderInfo()
                    }
                }
            }
        }
    }

    /**
     * Result launchers must be registered before the activity starts, which is why this is a field
     * initialiser. A cancelled picker gives a null Uri and nothing happens.
     */
    private val openAsn = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { loadAsn(it) }
    }

    private val createDoc = registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null) {
            try {
                // Writes the CSV text staged by export(). Any exception is shown as a toast with
                // its message.
                contentResolver.openOutputStream(uri)?.use { it.write(pendingExport.toByteArray()) }
                toast("Guardado")
            } catch (e: Exception) {
                toast("No se pudo guardar: ${e.message}")
            }
        }
    }
    /**
     * export() sets this before launching createDoc, and the callback reads it later.
     */
    private var pendingExport: String = ""

    // -------- ciclo de vida --------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvAsn = findViewById(R.id.asn)
        tvExp = findViewById(R.id.stat_exp)
        tvOk = findViewById(R.id.stat_ok)
        tvMiss = findViewById(R.id.stat_miss)
        tvExtra = findViewById(R.id.stat_extra)
        tvInfo = findViewById(R.id.info)

        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            // Inside apply, a bare adapter would mean the RecyclerView's own property, so the
            // qualified name picks the activity's LineAdapter.
            adapter = this@MainActivity.adapter
        }

        findViewById<Button>(R.id.btn_load).setOnClickListener {
            openAsn.launch(arrayOf("text/*", "application/vnd.ms-excel", "application/octet-stream"))
        }
        findViewById<Button>(R.id.btn_export).setOnClickListener { export() }
        findViewById<Button>(R.id.btn_clear).setOnClickListener { confirmClear() }

        filterButtons = listOf(
            findViewById<Button>(R.id.f_all) to null,
            findViewById<Button>(R.id.f_miss) to Audit.Status.MISSING,
            findViewById<Button>(R.id.f_extra) to Audit.Status.EXTRA,
            findViewById<Button>(R.id.f_ok) to Audit.Status.OK,
        )
        // A click stores the button's status and calls refresh, which redraws both the button
        // highlights and the list.
        filterButtons.forEach { (btn, st) -> btn.setOnClickListener { filter = st; refresh() } }

        findViewById<TextView>(R.id.version).text =
            "v" + packageManager.getPackageInfo(packageName, 0).versionName

        // restaurar sesión
        try {
            // Any read or parse failure is swallowed, so the audit keeps the state it had at
            // construction.
            if (stateFile.exists()) audit.fromJson(stateFile.readText())
        } catch (_: Exception) { /* estado corrupto: se ignora */ }

        // ASN abierto desde otra app
        if (intent?.action == Intent.ACTION_VIEW && intent.data != null) {
            // Runs after the restore, so the prompt in loadAsn sees the restored read count.
            loadAsn(intent.data!!)
        }

        refresh()
    }

    override fun onResume() {
        super.onResume()
        val filter = IntentFilter().apply {
            addAction(DataWedge.SCAN_ACTION)
            addAction(DataWedge.RESULT_ACTION)
        }
        // Exported because the scan and result broadcasts come from DataWedge, which is a separate
        // app.
        ContextCompat.registerReceiver(this, scanReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        // Called after registration so the result broadcast it triggers can be received.
        DataWedge.configure(this)

        // si en 4s no contestó DataWedge, ayudar al usuario
        main.postDelayed({
            if (dwStatus.endsWith("configurando…")) {
                dwStatus = "DataWedge: sin respuesta (¿es un equipo Zebra?)"
                renderInfo()
            }
        }, 4000)
    }

    override fun onPause() {
        super.onPause()
        // Exceptions from unregistering, for example when the receiver is not registered, are
        // ignored.
        try { unregisterReceiver(scanReceiver) } catch (_: Exception) {}
        save()
    }

    // -------- archivos --------

    private fun loadAsn(uri: Uri) {
        try {
            // Reads the whole file as UTF-8. If no stream can be opened, it returns silently.
            val text = contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: return
            // Suffix removal is case-sensitive: "pedido.csv" becomes "pedido", but "pedido.CSV"
            // stays as it is.
            val name = displayName(uri).removeSuffix(".csv")

            fun go() {
                val n = audit.loadExpected(name, text)
                save(); refresh()
                toast("$n UPC cargados · ${audit.expectedTotal} pares esperados")
            }
            // Dialog buttons run after this try block has finished, so failures there are caught
            // here and shown as a toast instead of the error dialog.
            fun safely(action: () -> Unit) {
                runCatching { action() }.onFailure { toast(it.message ?: "Error") }
            }

            // If reads already exist, the user chooses: "Empezar de cero" clears reads before
            // loading, and "Conservar lecturas" keeps them. Otherwise go() runs at once, and its
            // exceptions reach the catch below.
            if (audit.epcCount > 0) {
                AlertDialog.Builder(this)
                    .setTitle("Cargar $name")
                    .setMessage("Ya hay ${audit.epcCount} tags leídos. ¿Los comparo contra este archivo o empiezo de cero?")
                    .setPositiveButton("Empezar de cero") { _, _ -> audit.clearReads(); safely { go() } }
                    .setNeutralButton("Conservar lecturas") { _, _ -> safely { go() } }
                    .setNegativeButton("Cancelar", null)
                    .show()
            } else go()
        } catch (e: Exception) {
            AlertDialog.Builder(this)
                .setTitle("No pude leer el archivo")
                .setMessage(e.message)
                .setPositiveButton("OK", null).show()
        }
    }

    private fun export() {
        // Export is only refused when there are neither reads nor expected items.
        if (audit.epcCount == 0 && audit.expected.isEmpty()) {
            toast("No hay nada que exportar"); return
        }
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(Date())
        // Characters other than ASCII letters, digits, underscore and hyphen become underscores,
        // so "ASN 12/3" gives "ASN_12_3". An empty name falls back to "RFID".
        val base = audit.asnName.ifEmpty { "RFID" }.replace(Regex("[^A-Za-z0-9_-]"), "_")

        AlertDialog.Builder(this)
            .setTitle("Exportar")
            .setItems(arrayOf("Resultado por SKU (faltan / sobran)", "Lista de tags (EPC)")) { _, which ->
                pendingExport = if (which == 0) audit.resultCsv() else audit.epcCsv()
                // The file name is built as base, then "resultado_" or "epc_", then the stamp and
                // ".csv". The chosen CSV is built at this moment, so it reflects the reads at
                // export time.
                createDoc.launch("${base}_${if (which == 0) "resultado_" else "epc_"}$stamp.csv")
            }
            .show()
    }

    private fun confirmClear() {
        // Only reads are cleared. The expected list from the ASN stays loaded, and the result is
        // saved at once.
        AlertDialog.Builder(this)
            .setTitle("Borrar lecturas")
            .setMessage("Se borran los ${audit.epcCount} tags leídos. El archivo del ASN se queda cargado.")
            .setPositiveButton("Borrar") { _, _ ->
                audit.clearReads(); save(); refresh()
            }
            .setNegativeButton("Cancelar", null).show()
    }

    // -------- pintura --------

    private fun refresh() {
        val t = audit.totals()
        tvAsn.text = if (audit.asnName.isEmpty()) "Sin ASN cargado: solo cuenta lo que lee" else audit.asnName
        tvExp.text = t.expected.toString()
        tvOk.text = t.matched.toString()
        tvMiss.text = t.missing.toString()
        tvExtra.text = t.extra.toString()

        // The selected filter button is drawn at full opacity and the others at 0.55.
        filterButtons.forEach { (b, st) ->
            val on = st == filter
            b.isSelected = on
            b.alpha = if (on) 1f else 0.55f
        }

        val lines = audit.lines().filter { filter == null || it.status == filter }
        adapter.submit(lines)
        renderInfo()
    }

    private fun renderInfo() {
        val parts = mutableListOf("${audit.epcCount} tags leídos")
        // The count of non-SGTIN reads only appears when there is at least one.
        if (audit.others.isNotEmpty()) parts += "${audit.others.size} no SGTIN"
        parts += dwStatus
        tvInfo.text = parts.joinToString(" · ")
    }

    private val saveTask = Runnable { save() }
    /**
     * Each accepted scan cancels the pending save and posts it again, so a burst of reads causes a
     * single write two seconds after the last one.
     */
    private fun scheduleSave() { main.removeCallbacks(saveTask); main.postDelayed(saveTask, 2000) }
    private fun save() {
        // Write failures are ignored, and the state stays in memory.
        try { stateFile.writeText(audit.toJson()) } catch (_: Exception) {}
    }

    private fun displayName(uri: Uri): String {
        // Uses the provider's display name from the first row. If that is missing, it falls back
        // to the Uri's last path segment, and then to "ASN".
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return uri.lastPathSegment ?: "ASN"
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    // -------- lista --------

    private class Holder(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.title)
        val sub: TextView = v.findViewById(R.id.sub)
        val count: TextView = v.findViewById(R.id.count)
        val diff: TextView = v.findViewById(R.id.diff)
    }

    private class LineAdapter : RecyclerView.Adapter<Holder>() {
        private var items: List<Audit.Line> = emptyList()

        /**
         * Replaces the whole list and rebinds every row.
         */
        fun submit(l: List<Audit.Line>) { items = l; notifyDataSetChanged() }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(p: ViewGroup, t: Int): Holder =
            Holder(LayoutInflater.from(p.context).inflate(R.layout.item_line, p, false))

        override fun onBindViewHolder(h: Holder, i: Int) {
            val line = items[i]
            h.title.text = line.sku.ifEmpty { line.code }
            // The code only goes in the subtitle when the title already shows the SKU, which
            // avoids showing it twice. Empty parts are dropped, so a row with no SKU and expected
            // 0 reads "name · no está en el ASN".
            val subParts = listOf(
                if (line.sku.isNotEmpty()) line.code else "",
                line.name,
                if (line.expected == 0) "no está en el ASN" else "",
            ).filter { it.isNotEmpty() }
            h.sub.text = subParts.joinToString(" · ")

            // Rows with an expectation show found over expected, such as "3 / 5". Otherwise only
            // the found count is shown.
            h.count.text = if (line.expected > 0) "${line.found} / ${line.expected}" else "${line.found}"
            val (color, text) = when (line.status) {
                Audit.Status.OK -> Color.parseColor("#0F7B3E") to "✓"
                // diff is negated here, so a diff of -2 shows "faltan 2".
                Audit.Status.MISSING -> Color.parseColor("#B42318") to "faltan ${-line.diff}"
                Audit.Status.EXTRA -> Color.parseColor("#A35A00") to "sobran ${line.diff}"
            }
            h.count.setTextColor(color); h.diff.setTextColor(color)
            h.diff.text = text
        }
    }
}
