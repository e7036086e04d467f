/*
 * Converts medications, schedules, dose occurrences and preferences to and from a JSON backup
 * tagged format "renretia" version 1. encode writes one array per entity plus a preferences
 * object. decode parses that shape back, rebuilds each entity by constructor position, then checks
 * the whole set together before returning a BackupData. A missing key, wrong type, unknown enum
 * name or failed check throws, so decode returns either a fully checked BackupData or nothing.
 */
package es.renretia.app.data

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

object BackupCodec {
    /**
     * 50 MiB, that is 52,428,800 bytes, measured on the UTF-8 encoding in decode.
     */
    const val MAX_BYTES = 50 * 1024 * 1024

    fun encode(
        medications: List<Medication>, schedules: List<Schedule>, occurrences: List<Occurrence>,
        preferences: Preferences,
    ): String = JSONObject().apply {
        // decode rejects any other format or version, so these values must stay in step with it.
        put("format", "renretia"); put("version", 1)
        put("medications", array(medications) { put("id", it.id); put("name", it.name); put("dose", it.dose); put("notes", it.notes); put("active", it.active); put("archived", it.archived); put("sound", it.sound); put("vibrate", it.vibrate) })
        put("schedules", array(schedules) { put("id", it.id); put("medicationId", it.medicationId); put("minuteOfDay", it.minuteOfDay); put("repeat", it.repeat.name); put("weekdays", it.weekdays); put("onceDay", it.onceDay); put("startDay", it.startDay); put("createdAt", it.createdAt); put("generatedThrough", it.generatedThrough); put("enabled", it.enabled) })
        // Absent confirmedAt or snoozedUntil are written as JSON null so the keys always exist.
        put("occurrences", array(occurrences) { put("id", it.id); put("scheduleId", it.scheduleId); put("medicationId", it.medicationId); put("name", it.name); put("dose", it.dose); put("notes", it.notes); put("sound", it.sound); put("vibrate", it.vibrate); put("day", it.day); put("minuteOfDay", it.minuteOfDay); put("scheduledAt", it.scheduledAt); put("status", it.status.name); put("confirmedAt", it.confirmedAt ?: JSONObject.NULL); put("snoozedUntil", it.snoozedUntil ?: JSONObject.NULL); put("notified", it.notified); put("generation", it.generation) })
        put("preferences", JSONObject().apply { put("userName", preferences.userName); put("theme", preferences.theme.name); put("textScale", preferences.textScale); put("lockPrivacy", preferences.lockPrivacy); put("simpleMode", preferences.simpleMode); put("sound", preferences.sound); put("vibrate", preferences.vibrate) })
    }.toString(2)

    fun decode(json: String): BackupData {
        // The size check runs before parsing, so an oversized text is never turned into a JSON
        // tree.
        require(json.toByteArray(Charsets.UTF_8).size <= MAX_BYTES) { "La copia supera 50 MB." }
        val root = JSONObject(json)
        // Only format "renretia" version 1 is accepted.
        require(root.getString("format") == "renretia" && root.getInt("version") == 1) { "Copia de myMeds no compatible." }
        val medications = root.getJSONArray("medications").objects().map { Medication(it.getString("id"), it.getString("name"), it.getString("dose"), it.getString("notes"), it.getBoolean("active"), it.getBoolean("archived"), it.getString("sound"), it.getBoolean("vibrate")) }
        val schedules = root.getJSONArray("schedules").objects().map { Schedule(it.getString("id"), it.getString("medicationId"), it.getInt("minuteOfDay"), Repeat.valueOf(it.getString("repeat")), it.getInt("weekdays"), it.getLong("onceDay"), it.getLong("startDay"), it.getLong("createdAt"), it.getLong("generatedThrough"), it.getBoolean("enabled")) }
        // snoozedUntil is always restored as null, whatever the backup holds.
        val occurrences = root.getJSONArray("occurrences").objects().map { Occurrence(it.getString("id"), it.getString("scheduleId"), it.getString("medicationId"), it.getString("name"), it.getString("dose"), it.getString("notes"), it.getString("sound"), it.getBoolean("vibrate"), it.getLong("day"), it.getInt("minuteOfDay"), it.getLong("scheduledAt"), DoseStatus.valueOf(it.getString("status")), if (it.isNull("confirmedAt")) null else it.getLong("confirmedAt"), null, it.getBoolean("notified"), it.getInt("generation")) }
        val p = root.getJSONObject("preferences")
        // lockPrivacy is the only optional key and defaults to false when absent.
        val preferences = Preferences(userName = p.getString("userName"), theme = ThemeChoice.valueOf(p.getString("theme")), textScale = p.getDouble("textScale").toFloat(), simpleMode = p.getBoolean("simpleMode"), sound = p.getString("sound"), vibrate = p.getBoolean("vibrate"), lockPrivacy = p.optBoolean("lockPrivacy", false))
        // Matches UUID-shaped text: hex groups of 8-4-4-4-12 characters. Either letter case is
        // accepted.
        val id = Regex("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
        fun validSound(value: String) = value.length <= 1000 && (value in listOf("", "silent") || value.startsWith("content://") || value.startsWith("android.resource://"))
        val medicationIds = medications.map { it.id }.toSet()
        val scheduleIds = schedules.map { it.id }.toSet()
        // min and max are the epoch days 10957 and 47482, for 2000-01-01 and 2100-01-01. today
        // comes from the device clock and zone, so the same backup can pass or fail on different
        // dates.
        val min = LocalDate.of(2000, 1, 1).toEpochDay(); val max = LocalDate.of(2100, 1, 1).toEpochDay(); val today = LocalDate.now().toEpochDay()
        // Reject backups with duplicate ids, dangling references or out-of-range values.
        require(medicationIds.size == medications.size && scheduleIds.size == schedules.size)
        // Set sizes that match list sizes mean no id repeats.
        require(occurrences.map { it.id }.toSet().size == occurrences.size)
        require(medications.all { id.matches(it.id) && it.name.isNotBlank() && it.name.length <= 100 && it.dose.length <= 200 && it.notes.length <= 2000 && validSound(it.sound) })
        // weekdays is a 7-bit mask, and a WEEKLY schedule needs at least one bit set. For example,
        // with today 20000, generatedThrough must lie in 16339..20001 and be no less than startDay
        // minus one. The millisecond bounds are 2000-01-01 and 2100-01-01 UTC.
        require(schedules.all { id.matches(it.id) && it.medicationId in medicationIds && it.minuteOfDay in 0..1439 && it.weekdays in 0..127 && !(it.repeat == Repeat.WEEKLY && it.weekdays == 0) && it.onceDay in min..max && it.startDay in min..(today + 1) && it.generatedThrough in maxOf(min, today - 3660) - 1..(today + 1) && it.generatedThrough >= it.startDay - 1 && it.createdAt in 946_684_800_000..4_102_444_800_000 })
        val schedulesById = schedules.associateBy { it.id }
        // Each occurrence must point to an existing schedule with the same medication and minute.
        // Its id must equal TimePolicy.key of that schedule id and day. confirmedAt must be null
        // exactly when the status is PENDING.
        require(occurrences.all { o -> val s = schedulesById[o.scheduleId]; o.scheduleId in scheduleIds && o.medicationId == s?.medicationId && o.id == TimePolicy.key(o.scheduleId,o.day) && o.day in min..max && o.minuteOfDay in 0..1439 && s != null && o.minuteOfDay == s.minuteOfDay && o.name.length in 1..100 && o.dose.length <= 200 && o.notes.length <= 2000 && validSound(o.sound) && o.scheduledAt in 946_684_800_000..4_102_444_800_000 && o.generation in 0..1_000_000 && ((o.status == DoseStatus.PENDING) == (o.confirmedAt == null)) && (o.confirmedAt == null || o.confirmedAt in 946_684_800_000..4_102_444_800_000) })
        // The NaN and infinity checks come first, so only a finite scale reaches the 1.0..1.4
        // range test.
        require(preferences.userName.length <= 60 && !preferences.textScale.isInfinite() && !preferences.textScale.isNaN() && preferences.textScale in 1.0f..1.4f && validSound(preferences.sound))
        return BackupData(medications, schedules, occurrences, preferences)
    }

    /**
     * getJSONObject throws if any element is not an object.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    /**
     * Each put returns its own object, so the writer lambda's last put yields the filled object
     * that is appended.
     */
    private fun <T> array(values: List<T>, writer: JSONObject.(T) -> JSONObject) = JSONArray().also { result -> values.forEach { result.put(JSONObject().writer(it)) } }
}
