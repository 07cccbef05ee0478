/*
 * Checks Sgtin: decoding SGTIN-96 hex EPCs into a GTIN-14 and serial, the GS1 check digit, the
 * 14-digit key used to match UPCs, and the shorter display code.
 */
package com.torvivan.nyc1.rfid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SgtinTest {
    @Test fun decodeGivesGtin14AndSerialOrNull() {
        // The tag data standard's example: urn:epc:id:sgtin:0614141.812345.6789
        assertEquals(Sgtin.Tag("80614141123458", 6789), Sgtin.decode("3074257bf7194e4000001a85"))
        assertEquals("750001234569", Sgtin.decode(A1)!!.code)
        // Every one must give null, including a non-hex character and a string two characters
        // short.
        for (bad in listOf(OTHER, "301C00000000000000000000", "30342DC6C416E8000000000Z",
                "3003FFFFFFFFFC0000000000", "30000000000003C000000000", "30342DC6C416E800000000")) {
            assertNull(bad, Sgtin.decode(bad))
        }
    }

    @Test fun checkDigitKeyAndDisplayCode() {
        assertEquals('1', Sgtin.checkDigit("0400638133393"))
        assertEquals('0', Sgtin.checkDigit("0000000000000"))
        // key drops spaces, a leading apostrophe and a trailing .0, then pads to 14 digits; 7 or
        // 15 digits give null.
        assertEquals("00000012345678", Sgtin.key(" '12345678.0"))
        assertNull(Sgtin.key("1234567"))
        assertNull(Sgtin.key("123456789012345"))
        // Leading zeros are stripped but never below 12 digits, so 00012345678905 keeps one zero.
        assertEquals(listOf("012345678905", "1234567890128", "12345678901231"),
            listOf("00012345678905", "01234567890128", "12345678901231").map { Sgtin.displayCode(it) })
    }
}
