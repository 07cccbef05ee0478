package com.torvivan.nyc1.rfid

import java.math.BigInteger

/**
 * Client-side SGTIN-96 decoder (EPC Tag Data Standard) using the fixed-width partition table.
 */
object Sgtin {
    data class Tag(val gtin14: String, val serial: Long) {
        val code: String get() = displayCode(gtin14)
    }

    // Partition table (SGTIN-96): header(8) + filter(3) + partition(3) + company+item(44) + serial(38).
    // Each row: (companyPrefixBits, itemBits, companyPrefixDigits). Company(L)+item digits = 13 always.
    private val PART = arrayOf(
        Triple(40, 4, 12), Triple(37, 7, 11), Triple(34, 10, 10), Triple(30, 14, 9),
        Triple(27, 17, 8), Triple(24, 20, 7), Triple(20, 24, 6)
    )

    /** Decode a 24-hex-char SGTIN-96 EPC into its GTIN-14 + serial, or null if not a valid SGTIN-96. */
    fun decode(epcHex: String): Tag? {
        val h = epcHex.trim().uppercase()
        // Header byte 0x30 marks SGTIN-96, and characters past the first 24 are ignored.
        if (h.length < 24 || !h.startsWith("30")) return null
        // toString(2) drops leading zeros (the header starts with two), so pad back to 96 bits;
        // non-hex input returns null.
        val bits = try { BigInteger(h.substring(0, 24), 16).toString(2).padStart(96, '0') } catch (e: NumberFormatException) { return null }
        // The partition sits after the 8-bit header and 3-bit filter, and value 7 has no table
        // row.
        val partition = bits.substring(11, 14).toInt(2)
        if (partition > 6) return null
        val (prefixLen, itemLen, L) = PART[partition]
        val o = 14
        val prefix = BigInteger(bits.substring(o, o + prefixLen), 2).toString().padStart(L, '0')
        val item = BigInteger(bits.substring(o + prefixLen, o + prefixLen + itemLen), 2).toString().padStart(13 - L, '0')
        // A field value too large for its digit count gives a longer string and is rejected.
        if (prefix.length != L || item.length != 13 - L) return null
        // 38 bits always fit in a Long.
        val serial = BigInteger(bits.substring(58, 96), 2).toLong()
        val indicator = item.substring(0, 1)
        val itemPart = item.substring(1)
        // The item reference's leading digit is the indicator, which goes first in the GTIN-14.
        val body13 = "$indicator$prefix$itemPart"
        val gtin14 = body13 + checkDigit(body13)
        return Tag(gtin14, serial)
    }

    /** GS1 mod-10: weight 3,1,3,1,... from the right of the 13-digit body. */
    fun checkDigit(body13: String): Char {
        var sum = 0
        // For body "0400638133393" the sum is 89, so the digit is 1; the outer % 10 turns a sum
        // ending in 0 into 0.
        for ((i, c) in body13.reversed().withIndex()) sum += (c - '0') * if (i % 2 == 0) 3 else 1
        return ('0' + (10 - sum % 10) % 10)
    }

    /** Normalize any barcode/qty "code" to the 14-digit GTIN-14 key, or null if it isn't 8–14 digits. */
    fun key(code: String): String? {
        // For example, "'12345678.0" becomes "12345678" and then "00000012345678".
        val d = code.trim().removePrefix("'").replace(Regex("\\.0+$"), "")
        if (!d.matches(Regex("\\d{8,14}"))) return null
        return d.padStart(14, '0')
    }

    /** Display/create code: strip up to two leading zeros of the GTIN-14. */
    fun displayCode(gtin14: String): String = when {
        // For example, "00012345678905" becomes "012345678905"; a third leading zero is kept.
        gtin14.startsWith("00") -> gtin14.substring(2)
        gtin14.startsWith("0") -> gtin14.substring(1)
        else -> gtin14
    }
}
