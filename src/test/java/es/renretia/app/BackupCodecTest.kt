/*
 * Encodes one medication, its schedule, a taken dose for today and a full set of preferences, then
 * decodes the text and expects an equal BackupData. Every refusal case starts from that valid
 * fixture and changes one thing, either in the JSON text (format, version) or in the lists given
 * to encode. This means encode writes inputs that decode then rejects with
 * IllegalArgumentException. The size cases pad the valid text with trailing spaces around
 * BackupCodec.MAX_BYTES.
 */
package es.renretia.app

import es.renretia.app.data.BackupCodec
import es.renretia.app.data.BackupData
import es.renretia.app.data.DoseStatus
import es.renretia.app.data.Medication
import es.renretia.app.data.Occurrence
import es.renretia.app.data.Preferences
import es.renretia.app.data.Schedule
import es.renretia.app.data.ThemeChoice
import es.renretia.app.data.TimePolicy
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupCodecTest {
    // Backup rules: a round trip keeps everything; wrong format/version, duplicate ids, dangling schedule, status without confirmedAt and over 50 MB are refused.
    @Test
    fun roundTripAndRefusals() {
        val now = System.currentTimeMillis()
        val today = LocalDate.now().toEpochDay()
        val m = Medication(name = "Ibuprofeno", dose = "600 mg")
        // createdAt is 86,400,000 ms, one day, before now, and generatedThrough is today's epoch
        // day.
        val s = Schedule(medicationId = m.id, minuteOfDay = 480, createdAt = now - 86_400_000, generatedThrough = today)
        // The id comes from TimePolicy.key over the schedule id and today. The row is TAKEN with
        // confirmedAt = now, so it is consistent until the later copies break it.
        val o = Occurrence(TimePolicy.key(s.id, today), s.id, m.id, m.name, m.dose, "", "", true, today, 480, now, DoseStatus.TAKEN, now)
        val p = Preferences(userName = "Lucía", theme = ThemeChoice.DARK, textScale = 1.2f, simpleMode = true, vibrate = false, lockPrivacy = true)
        val good = BackupCodec.encode(listOf(m), listOf(s), listOf(o), p)
        assertEquals(BackupData(listOf(m), listOf(s), listOf(o), p), BackupCodec.decode(good))
        // Returns the thrown exception so the size case can check its message.
        fun refused(text: String) = assertThrows(IllegalArgumentException::class.java) { BackupCodec.decode(text) }
        refused(JSONObject(good).put("format", "otra").toString())
        refused(JSONObject(good).put("version", 2).toString())
        refused(BackupCodec.encode(listOf(m, m), listOf(s), listOf(o), p))
        refused(BackupCodec.encode(listOf(m), listOf(s), listOf(o, o), p))
        // The dose still names schedule s, which is no longer in the list, so its reference
        // dangles.
        refused(BackupCodec.encode(listOf(m), listOf(), listOf(o), p))
        // A new Medication supplies an id that matches no medication in the list.
        refused(BackupCodec.encode(listOf(m), listOf(s.copy(medicationId = Medication(name = "x").id)), listOf(), p))
        refused(BackupCodec.encode(listOf(m), listOf(s), listOf(o.copy(confirmedAt = null)), p))
        // The reverse mismatch is also refused: a pending dose that still carries confirmedAt.
        refused(BackupCodec.encode(listOf(m), listOf(s), listOf(o.copy(status = DoseStatus.PENDING)), p))
        // Padding with MAX_BYTES spaces overshoots the limit by the size of good itself.
        assertEquals("La copia supera 50 MB.", refused(good + " ".repeat(BackupCodec.MAX_BYTES)).message)
        // Padding to exactly MAX_BYTES UTF-8 bytes still decodes, so the limit is inclusive. The
        // count uses bytes rather than chars because "Lucía" holds a multibyte letter.
        BackupCodec.decode(good + " ".repeat(BackupCodec.MAX_BYTES - good.toByteArray().size))
    }
}
