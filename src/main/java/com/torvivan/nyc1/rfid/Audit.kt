package com.torvivan.nyc1.rfid

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/** Expected-vs-read reconciliation for one ASN. Counts reads by GTIN-14. */
class Audit {

    data class Expected(val key: String, val code: String, val qty: Int,
                        val sku: String, val name: String)

    data class Line(val key: String, val code: String, val sku: String, val name: String,
                    val expected: Int, val found: Int) {
        val diff get() = found - expected
        val status get() = when {
            // A GTIN that was read but is not on the list has expected 0. Such a line is EXTRA no
            // matter how many reads it has.
            expected == 0 -> Status.EXTRA
            found < expected -> Status.MISSING
            found > expected -> Status.EXTRA
            else -> Status.OK
        }
    }

    enum class Status { MISSING, EXTRA, OK }

    var asnName: String = ""
        private set
    val expected = LinkedHashMap<String, Expected>()

    private val epcs = LinkedHashSet<String>()        // every distinct EPC
    private val found = HashMap<String, Int>()        // reads per product code
    private val epcKey = HashMap<String, String>()    // EPC -> GTIN-14
    val others = LinkedHashSet<String>()              // EPCs that don't decode as SGTIN

    val epcCount get() = epcs.size
    val expectedTotal get() = expected.values.sumOf { it.qty }

    /** Accept a raw payload (full dump or hex streams); returns newly added. */
    fun addPayload(data: String): Int {
        var added = 0
        // Any run of 24 or more hex digits is taken whole as one EPC. Surrounding text and
        // separators are ignored.
        for (m in HEX.findAll(data)) if (addEpc(m.value)) added++
        return added
    }

    /** Add one EPC. Returns true only if it wasn't already counted. */
    fun addEpc(raw: String): Boolean {
        val u = raw.uppercase()
        // Dedup is on the uppercased EPC, so a tag reported in both cases, or read on every sweep,
        // counts once.
        if (!epcs.add(u)) return false
        val sg = Sgtin.decode(u)
        if (sg == null) others.add(u)
        else {
            epcKey[u] = sg.gtin14
            found[sg.gtin14] = (found[sg.gtin14] ?: 0) + 1
        }
        return true
    }

    /** Wipe the reads only — the expected list stays — so the next sweep
     *  counts from zero. */
    fun clearReads() {
        epcs.clear(); found.clear(); epcKey.clear(); others.clear()
    }

    /** Load expected quantities from a CSV. Columns auto-detected by name; the
     *  UPC and quantity columns are REQUIRED. Repeated GTINs SUM their
     *  quantities. Returns the number of distinct UPCs. */
    fun loadExpected(name: String, csv: String): Int {
        val rows = parseCsv(csv)
        require(rows.isNotEmpty()) { "El archivo está vacío" }
        val hdr = rows[0].map { it.trim().lowercase() }
        fun col(vararg opts: String): Int {
            for (o in opts) {
                // Headers match by substring and options are tried in the given order, so
                // "upc_code" is found by "upc" before "gtin" is tried.
                val i = hdr.indexOfFirst { h -> h.contains(o) }
                if (i >= 0) return i
            }
            return -1
        }
        val cU = col("upc", "gtin", "ean", "barcode")
        val cQ = col("quantity", "qty", "cantidad", "expected", "esperado")
        val cS = col("sku")
        val cN = col("name", "nombre", "producto")
        // Name is optional; Quantity (what we diff against) is not.
        require(cU >= 0 && cQ >= 0) {
            "Faltan columnas UPC y Quantity (encontré: ${rows[0].joinToString(", ")})"
        }

        val m = LinkedHashMap<String, Expected>()
        for (r in rows.drop(1)) {
            // Short rows read missing cells as empty.
            fun f(i: Int) = if (i in 0..r.lastIndex) r[i] else ""
            val key = Sgtin.key(f(cU)) ?: continue
            // Thousands separators are stripped and fractions truncated: "1,200" gives 1200 and
            // "2.7" gives 2. Rows with a non-numeric quantity are skipped.
            val q = f(cQ).replace(",", "").trim().toDoubleOrNull()?.toInt() ?: continue
            if (q <= 0) continue
            // Sum repeats; keep the first non-empty SKU/name.
            val prev = m[key]
            m[key] = Expected(key, Sgtin.displayCode(key),
                (prev?.qty ?: 0) + q,
                prev?.sku?.takeIf { it.isNotEmpty() } ?: f(cS).trim(),
                prev?.name?.takeIf { it.isNotEmpty() } ?: f(cN).trim())
        }
        require(m.isNotEmpty()) { "No encontré líneas con UPC y cantidad" }
        // The current list is replaced only after the new one has validated. A failed load leaves
        // the previous ASN intact.
        expected.clear(); expected.putAll(m)
        asnName = name
        return m.size
    }

    /** Compared rows: every expected GTIN plus any read GTIN not on the list. */
    fun lines(): List<Line> {
        val keys = LinkedHashSet<String>()
        keys.addAll(expected.keys)
        keys.addAll(found.keys)
        // Sorted MISSING first, then EXTRA, then OK by enum order. Within each status the largest
        // absolute difference comes first.
        return keys.map { k ->
            val e = expected[k]
            Line(k, e?.code ?: Sgtin.displayCode(k), e?.sku ?: "", e?.name ?: "",
                e?.qty ?: 0, found[k] ?: 0)
        }.sortedWith(
            compareBy<Line> { it.status.ordinal }
                .thenByDescending { abs(it.diff) }
                .thenBy { it.sku }.thenBy { it.code }
        )
    }

    data class Totals(val expected: Int, val matched: Int, val missing: Int, val extra: Int)

    fun totals(): Totals {
        var matched = 0; var missing = 0; var extra = 0
        for (l in lines()) {
            // Matched is capped per line: expected 5 and found 7 gives 5 matched and 2 extra.
            matched += minOf(l.found, l.expected)
            if (l.found < l.expected) missing += l.expected - l.found
            if (l.found > l.expected) extra += l.found - l.expected
        }
        // Each non-SGTIN EPC adds 1 to extra. It cannot match any expected line.
        extra += others.size   // tags with no real UPC are sobrantes
        return Totals(expectedTotal, matched, missing, extra)
    }

    /** CSV of the RESULT. */
    fun resultCsv(): String = buildString {
        append("sku,upc,nombre,esperado,leido,diferencia,estado\r\n")
        for (l in this@Audit.lines()) {
            append(csvCell(l.sku)).append(',').append(l.code).append(',')
                .append(csvCell(l.name)).append(',').append(l.expected).append(',')
                .append(l.found).append(',').append(l.diff).append(',')
                .append(when (l.status) {
                    Status.OK -> "ok"; Status.MISSING -> "falta"; Status.EXTRA -> "sobra"
                }).append("\r\n")
        }
        // Non-SGTIN tags are written with expected 0, read 1 and diff 1, matching how totals
        // counts them.
        for (o in others) append(",,").append(csvCell("Tag no SGTIN $o"))
            .append(",0,1,1,sobra\r\n")
    }

    /** CSV of the RAW reads: one row per distinct EPC. UPC and serial blank
     *  for tags that don't decode as SGTIN. */
    fun epcCsv(): String = buildString {
        append("epc,upc,serial\r\n")
        for (e in epcs) {
            val sg = Sgtin.decode(e)
            append(e).append(',').append(sg?.code ?: "").append(',')
                .append(sg?.serial ?: "").append("\r\n")
        }
    }

    // ── persistence ───────────────────────────────────────────────────────────
    fun toJson(): String {
        val o = JSONObject()
        o.put("asn", asnName)
        val exp = JSONArray()
        for (e in expected.values)
            // Stored as [key, qty, sku, name]. The display code is derived again from the key on
            // load.
            exp.put(JSONArray().put(e.key).put(e.qty).put(e.sku).put(e.name))
        o.put("exp", exp)
        val a = JSONArray(); for (e in epcs) a.put(e)
        o.put("epcs", a)
        return o.toString()
    }

    fun fromJson(s: String) {
        val o = JSONObject(s)
        asnName = o.optString("asn")
        expected.clear()
        val exp = o.optJSONArray("exp") ?: JSONArray()
        for (i in 0 until exp.length()) {
            val k = exp.getJSONArray(i).getString(0)
            expected[k] = Expected(k, Sgtin.displayCode(k), exp.getJSONArray(i).getInt(1),
                exp.getJSONArray(i).optString(2), exp.getJSONArray(i).optString(3))
        }
        // Counts, GTIN keys and others are never persisted. They are rebuilt by replaying each EPC
        // through addEpc, so reads must be cleared first.
        clearReads() // rebuilds counts from the raw EPC list
        val a = o.optJSONArray("epcs") ?: JSONArray()
        for (i in 0 until a.length()) addEpc(a.getString(i))
    }

    companion object {
        // 24+ hex digits = a full EPC.
        val HEX = Regex("[0-9A-Fa-f]{24,}")

        fun csvCell(s: String) = if (s.contains(',') || s.contains('"'))
            "\"" + s.replace("\"", "\"\"") + "\"" else s

        /** Minimal CSV parser: handles quotes, embedded commas, CRLF. */
        fun parseCsv(text: String): List<List<String>> {
            val out = ArrayList<List<String>>()
            // A leading BOM is dropped and blank lines skipped. Each physical line becomes one
            // row.
            for (line in text.removePrefix("\uFEFF").split(Regex("\r?\n"))) {
                if (line.isBlank()) continue
                val row = ArrayList<String>()
                val cur = StringBuilder()
                var q = false
                var i = 0
                while (i < line.length) {
                    val c = line[i]
                    when {
                        // Inside quotes, a doubled quote yields one literal quote.
                        q && c == '"' && i + 1 < line.length && line[i + 1] == '"' -> {
                            cur.append('"'); i++
                        }
                        c == '"' -> q = !q
                        c == ',' && !q -> { row.add(cur.toString()); cur.setLength(0) }
                        else -> cur.append(c)
                    }
                    i++
                }
                row.add(cur.toString())
                out.add(row)
            }
            return out
        }
    }
}
