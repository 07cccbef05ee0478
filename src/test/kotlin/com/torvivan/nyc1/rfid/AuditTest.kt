/*
 * Checks Audit, which loads an expected list from CSV, counts EPC reads against it and turns the
 * result into lines, totals, CSV exports and JSON. Most tests share one fixture: a three-line list
 * and one payload of six tags. In that payload one listed GTIN is over-read, one is read exactly,
 * one is never read, one GTIN is not listed and one tag is not SGTIN. Loading and CSV parsing are
 * also tested on their own, including how bad input is rejected.
 */
package com.torvivan.nyc1.rfid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

// SGTIN-96 EPCs: A1, A2 of GTIN 00750001234569, C1 of 00750005555554, D1 of 00750001111112.
const val A1 = "30342DC6C416E80000000001"
const val A2 = "30342DC6C416E80000000002"
const val C1 = "30342DC6D43640C000000001"
const val D1 = "30342DC6C40AD9C000000001"
const val OTHER = "E2801160600002054C2B1234"

class AuditTest {
    private fun audit() = Audit().apply {
        // Quantities are 1, 2 and 1, so 4 in all; the quoted name keeps its comma.
        loadExpected("asn", "UPC,Qty,Nombre\n750001234569,1,\"Camisa, azul\"\n750009876549,2,Pantalón\n750001111112,1,Gorra\n")
        // A read three times, D once, C not on the list.
        addPayload("$A1 $A2 ${A1.dropLast(1)}3 $D1 $C1 $OTHER")
    }

    @Test fun loadExpectedFindsColumnsByNameSumsRepeatsAndSkipsBadRows() {
        val a = Audit()
        // UPC is found by name over GTIN, and Qty over Expected. The two 750001234569 rows add
        // 1200 ("1,200") and 2 (2.7 cut down, apostrophe and .0 dropped) for 1202, and the blank
        // name and SKU of one row are filled from the other. Bad UPC, bad or zero quantity and
        // short rows are skipped.
        val n = a.loadExpected("asn1", "Nombre,GTIN,UPC,Qty,Expected,SKU\n" +
            "Camisa,1,750001234569,\"1,200\",9,\n" +
            ",1,'750001234569.0,2.7,9,CAM\n" +
            "Mala,1,12AB,3,9,X\n" +
            "Mala,1,750009876549,tres,9,X\n" +
            "Cero,1,750009876549,0,9,X\n" +
            "Corta,1,750009876549\n" +
            "Pantalón,1,750009876549,2,9,PAN")
        // 2 counts distinct UPCs kept, not rows.
        assertEquals(2, n)
        assertEquals(listOf(Audit.Expected("00750001234569", "750001234569", 1202, "CAM", "Camisa"),
            Audit.Expected("00750009876549", "750009876549", 2, "PAN", "Pantalón")), a.expected.values.toList())

        for ((csv, why) in listOf("" to "El archivo está vacío",
                "UPC,Nombre\n750001234569,x" to "Faltan columnas UPC y Quantity (encontré: UPC, Nombre)",
                "UPC,Qty\nabc,1\n750001234569,0" to "No encontré líneas con UPC y cantidad")) {
            assertEquals(why, assertThrows(IllegalArgumentException::class.java) { a.loadExpected("otro", csv) }.message)
        }
        // The three failed loads leave the first list as it was: same name, and 1204 is still 1202
        // + 2.
        assertEquals("asn1", a.asnName)
        assertEquals(1204, a.expectedTotal)
    }

    @Test fun linesSortByStatusThenDifferenceAndTotalsCountNonSgtinAsExtra() {
        val a = audit()
        assertEquals(6, a.epcCount)
        // A lowercased repeat is the same tag, and 12345 is not kept at all, as the 4 extra below
        // show.
        assertEquals(0, a.addPayload("${A1.lowercase()} 12345"))
        // MISSING comes first, then EXTRA with the larger difference first (+2 before +1), then
        // OK; the non-SGTIN tag gets no line.
        assertEquals(listOf("750009876549" to Audit.Status.MISSING, "750001234569" to Audit.Status.EXTRA,
            "750005555554" to Audit.Status.EXTRA, "750001111112" to Audit.Status.OK), a.lines().map { it.code to it.status })
        // 4 expected and 4 extra (two more of 750001234569, the unlisted GTIN and the non-SGTIN
        // tag), with 2 OK and 2 missing.
        assertEquals(Audit.Totals(4, 2, 2, 4), a.totals())
    }

    @Test fun csvExportsQuoteCellsAndListEveryEpc() {
        val a = audit()
        // Rows end in CRLF, only the cell holding a comma is quoted, and the non-SGTIN tag closes
        // the export as its own sobra row.
        assertEquals("sku,upc,nombre,esperado,leido,diferencia,estado\r\n" +
            ",750009876549,Pantalón,2,0,-2,falta\r\n" +
            ",750001234569,\"Camisa, azul\",1,3,2,sobra\r\n" +
            ",750005555554,,0,1,1,sobra\r\n" +
            ",750001111112,Gorra,1,1,0,ok\r\n" +
            ",,Tag no SGTIN $OTHER,0,1,1,sobra\r\n", a.resultCsv())
        val epcRows = a.epcCsv().split("\r\n")
        assertEquals(listOf("epc,upc,serial", "$A1,750001234569,1"), epcRows.take(2))
        // The trailing CRLF leaves an empty last piece after split; the non-SGTIN row has blank
        // upc and serial.
        assertEquals(listOf("$OTHER,,", ""), epcRows.takeLast(2))
        assertEquals("\"say \"\"hi\"\"\"", Audit.csvCell("say \"hi\""))
    }

    @Test fun jsonRoundTripRebuildsTheCounts() {
        val a = audit()
        // b read A2 before restoring a's JSON, which also holds A2; equal lines and totals show it
        // is not counted twice.
        val b = Audit().apply { addEpc(A2); fromJson(a.toJson()) }
        assertEquals(a.lines(), b.lines())
        assertEquals(a.totals(), b.totals())
        assertEquals(listOf(OTHER), b.others.toList())
        assertEquals("asn", b.asnName)
    }

    @Test fun parseCsvHandlesQuotesBomCrlfAndBlankLines() {
        // The BOM is dropped, blank and space-only lines give no row, and trailing empty cells are
        // kept.
        assertEquals(listOf(listOf("a", "b,c", "say \"hi\""), listOf("d", "", "")),
            Audit.parseCsv("\uFEFFa,\"b,c\",\"say \"\"hi\"\"\"\r\n\r\n  \nd,,\n"))
    }
}
