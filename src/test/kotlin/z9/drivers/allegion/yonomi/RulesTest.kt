/*
 * Checks the pure mapping rules in memory, with no server or database. It covers card-number
 * decoding and schedule selection in Domain2Yonomi.toCredentialWithSchedules, the merge, delete
 * and order-free comparison of CredentialsAndSchedules, and time-zone equivalence by zone rules.
 */
package z9.drivers.allegion.yonomi

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.allegion.yonomi.api.TimeZoneSettings
import z9.drivers.allegion.yonomi.api.equivalentTo
import z9.drivers.allegion.yonomi.api.om.data.Credential
import z9.drivers.allegion.yonomi.api.om.data.CredentialsAndSchedules
import z9.drivers.allegion.yonomi.api.om.data.Schedule
import z9.om.cred.Cred
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.dev.types.Door
import z9.om.sched.Sched

class RulesTest {
    private val domain2Yonomi = Domain2Yonomi()

    /**
     * The card number takes length bits, beginning startBit bits from the top of a numBits-bit
     * value.
     */
    private fun layout(numBits: Int, startBit: Int, length: Int) = DataLayout().apply {
        this.numBits = numBits
        cardNumberStartBit = startBit
        cardNumberNumBits = length
    }

    @Test
    fun theFirstDataLayoutThatFitsDecodesTheCardAndOnlyThisDoorsSchedsCount() {
        val door = Door().apply { unid = 11 }
        val sched = Sched().apply { unid = 40 }
        // Cred 60 has one privilege at door 11 with sched 40 and one at door 12 with sched 41;
        // only the first belongs to the door passed in.
        val cred = Cred().apply {
            unid = 60
            data = "181B00"
            numBits = 26
            privs = mutableListOf(
                DoorAccessPriv().apply { this.door = door; this.sched = sched },
                DoorAccessPriv().apply { this.door = Door().apply { unid = 12 }; this.sched = Sched().apply { unid = 41 } }
            )
        }
        // 0x181B00 has bit length 21, within 26. shift = 26 - 9 - 16 = 1, and 0x181B00 >> 1 =
        // 0xC0D80; masked to 16 bits that is 0x0D80 = 3456.
        val wiegand26 = layout(26, 9, 16)
        // The 35-bit layout is skipped because its numBits differs from the cred's 26, so
        // wiegand26 decodes and the third layout is never tried.
        val decoded = domain2Yonomi.toCredentialWithSchedules(cred, door, listOf(layout(35, 14, 20), wiegand26, layout(26, 1, 8)))!!
        assertEquals(3456L, decoded.credential.cardNumber)
        assertEquals(listOf(domain2Yonomi.toSyntheticUuid_Sched(40)), decoded.credential.scheduleIds)
        assertEquals(listOf(domain2Yonomi.toSyntheticUuid_Sched(40)), decoded.schedules.map { it.id })
        // With layout(26, 1, 8) first, shift = 26 - 1 - 8 = 17 and 0x181B00 >> 17 = 12, which
        // stays 12 under an 8-bit mask, so list order decides the result.
        assertEquals(12L, domain2Yonomi.toCredentialWithSchedules(cred, door, listOf(layout(26, 1, 8), wiegand26))!!.credential.cardNumber)

        assertNull(domain2Yonomi.toCredentialWithSchedules(cred, door, listOf(layout(35, 14, 20))))
        // 0x4181B00 has bit length 27, more than the layout's 26, so it fits no layout and no
        // credential is produced.
        cred.data = "4181B00"
        assertNull(domain2Yonomi.toCredentialWithSchedules(cred, door, listOf(wiegand26)))
        // The type prefix in the hashed name keeps a cred and a sched with the same unid apart.
        assertFalse(domain2Yonomi.toSyntheticUuid_Cred(40) == domain2Yonomi.toSyntheticUuid_Sched(40))
    }

    @Test
    fun credentialsDocumentMergesReplacesDeletesAndComparesInAnyOrder() {
        val a = Credential("a", 1, emptyList())
        val b = Credential("b", 2, listOf("s"))
        val schedule = Schedule("s", "MON-FRI", "08:00", "18:00")
        // addOrUpdate replaces entries in place by id, so a stays first, b second, and the changed
        // schedule keeps its single slot.
        val document = CredentialsAndSchedules(listOf(a), emptyList())
            .addOrUpdateCredential(b)
            .addOrUpdateSchedule(schedule)
            .addOrUpdateCredential(a.copy(cardNumber = 3))
            .addOrUpdateSchedule(schedule.copy(days = "SAT"))
        assertEquals(CredentialsAndSchedules(listOf(a.copy(cardNumber = 3), b), listOf(schedule.copy(days = "SAT"))), document)
        assertEquals(listOf(b), document.deleteCredential("a").credentials)
        // Deleting an id that is not present returns an equal document.
        assertEquals(document, document.deleteCredential("x"))

        assertTrue(document.equivalentTo(CredentialsAndSchedules(document.credentials.reversed(), document.schedules)))
        assertFalse(document.equivalentTo(document.deleteCredential("a")))
        // Re-adding the original schedule replaces the SAT version, so the schedule sets differ.
        assertFalse(document.equivalentTo(document.addOrUpdateSchedule(schedule)))
    }

    @Test
    fun timeZonesAreEquivalentWhenTheirRulesAre() {
        assertTrue(equivalentTo(TimeZoneSettings("America/New_York"), TimeZoneSettings("US/Eastern")))
        assertTrue(equivalentTo(TimeZoneSettings("UTC"), TimeZoneSettings("Etc/UTC")))
        assertFalse(equivalentTo(TimeZoneSettings("America/New_York"), TimeZoneSettings("America/Chicago")))
        assertFalse(equivalentTo(TimeZoneSettings("America/New_York"), null))
        // Neither name resolves, so zoneRules gives null and only value equality could match.
        assertFalse(equivalentTo(TimeZoneSettings("Nowhere/Else"), TimeZoneSettings("Nowhere/Other")))
    }
}
