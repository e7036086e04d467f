/*
 * Keeps a local copy of the AEMPS CIMA medicine catalog and of leaflet texts in the app's files
 * directory, and fetches both from cima.aemps.es. Every download goes through fetch, which checks
 * the host, the status and the size. Every result is stored through writeAtomic, so a reader sees
 * either the old file or the new one. The catalog is one JSON object holding a "downloaded" date
 * and an "items" array, and entries() reads it back through parseEntries. Each leaflet is stored
 * as p-<registration>.txt next to a .date file.
 */
package es.renretia.app.data

import android.content.Context
import android.text.Html
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.time.LocalDate
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Biblioteca local CIMA: catálogo de códigos nacionales y prospectos descargados de AEMPS. */
class CimaLibrary(private val context: Context) {

    /**
     * Created eagerly so that later writes of the catalog and leaflet files find the directory
     * already there.
     */
    private val folder = File(context.filesDir, "cima").apply { mkdirs() }
    private val catalog = File(folder, "catalog.json")

    /**
     * Re-reads and re-parses the whole file on every call, with no cache. A missing file gives an
     * empty list, and malformed JSON throws.
     */
    fun entries(): List<CatalogEntry> {
        if (!catalog.exists()) return emptyList()
        return parseEntries(JSONObject(catalog.readText()).getJSONArray("items"))
    }

    /**
     * Empty when there is no catalog yet; optString also gives empty when the key is absent.
     */
    fun date(): String = if (catalog.exists()) JSONObject(catalog.readText()).optString("downloaded") else ""

    /**
     * Null means this leaflet has not been downloaded; the path matches the one downloadLeaflet
     * writes.
     */
    fun leaflet(entry: CatalogEntry): String? =
        File(folder, "p-${entry.registration}.txt").takeIf { it.exists() }?.readText()

    /** Registrations whose leaflet is stored on the device. */
    fun savedIds(): Set<String> = entries().filter { leaflet(it) != null }.map { it.registration }.toSet()

    /**
     * Empty when the .date file does not exist.
     */
    fun leafletDate(entry: CatalogEntry): String =
        File(folder, "p-${entry.registration}.date").takeIf { it.exists() }?.readText().orEmpty()

    /**
     * Pages through the results until the collected count reaches totalFilas. Because total starts
     * at Int.MAX_VALUE, the loop runs at least once. Nothing is written until every page has
     * arrived, so a failure or a cancellation leaves the previous catalog in place.
     */
    suspend fun downloadCatalog(progress: (Int, Int) -> Unit) = withContext(Dispatchers.IO) {
        val all = JSONArray()
        var page = 1
        var total = Int.MAX_VALUE
        while (all.length() < total) {
            // Lets coroutine cancellation stop the loop between pages.
            ensureActive()
            val json = JSONObject(fetch("https://cima.aemps.es/cima/rest/presentaciones?autorizados=1&comerc=1&pagina=$page", 8_000_000))
            total = json.getInt("totalFilas")
            // The total is re-read from every page, and a value outside this range aborts the
            // whole download.
            require(total in 1..100_000)
            val rows = json.getJSONArray("resultados")
            // Without this check, an empty page would keep the loop running while fewer rows than
            // total had arrived.
            require(rows.length() > 0)
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index); val registration = row.getString("nregistro")
                // The registration later becomes part of file names and URLs, so only this
                // character set and length are accepted.
                require(registration.matches(Regex("[A-Za-z0-9._-]{1,40}")))
                // Each row becomes one entry with a single national code, so one registration can
                // appear in several entries.
                val codes = JSONArray().put(row.getString("cn"))
                all.put(JSONObject().put("registration", registration).put("name", row.getString("nombre")).put("lab", row.optString("labtitular")).put("codes", codes).put("ingredients", row.optString("pactivos")))
            }
            // Example: with totalFilas 300 and pages of 100 rows, progress reports 100, 200 and
            // 300, and the loop ends after page 3.
            progress(all.length(), total); page++
            require(page <= 6_000)
        }
        val catalogJson = JSONObject().put("downloaded", LocalDate.now().toString()).put("source", "AEMPS CIMA").put("items", all)
        writeAtomic(catalog, catalogJson.toString())
    }

    /** Resuelve un código nacional exacto a su registro, nombre, laboratorio y
     *  principios activos, y lo guarda en el catálogo local. Devuelve el entry
     *  resuelto sin descargar el prospecto. */
    suspend fun lookupNationalCode(code: String): CatalogEntry = withContext(Dispatchers.IO) {
        // Anything other than exactly six digits throws before any network call.
        require(code.matches(Regex("[0-9]{6}")))
        val medication = JSONObject(fetch("https://cima.aemps.es/cima/rest/medicamento?cn=$code", 8_000_000))
        val registration = medication.getString("nregistro")
        require(registration.matches(Regex("[A-Za-z0-9._-]{1,40}")))
        val active = medication.optJSONArray("principiosActivos") ?: JSONArray()
        // Active ingredient names joined with commas; empty when the array is missing.
        val ingredients = (0 until active.length()).joinToString(", ") { active.getJSONObject(it).optString("nombre") }
        val resolved = CatalogEntry(
            registration = registration,
            name = medication.getString("nombre"),
            lab = medication.optString("labtitular"),
            nationalCodes = listOf(code),
            ingredients = ingredients
        )
        // Drops every entry that already lists this code, so repeated lookups replace the entry
        // instead of duplicating it. Entries with other codes stay, even under the same
        // registration.
        val kept = entries().filter { code !in it.nationalCodes }
        val all = kept.plus(resolved)
        val catalogJson = JSONObject()
            .put("downloaded", LocalDate.now().toString())
            .put("items", JSONArray().also { arr ->
                all.forEach {
                    // Uses the same field names that parseEntries reads back.
                    arr.put(JSONObject().put("registration", it.registration).put("name", it.name)
                        .put("lab", it.lab).put("codes", JSONArray(it.nationalCodes))
                        .put("ingredients", it.ingredients))
                }
            })
        writeAtomic(catalog, catalogJson.toString())
        resolved
    }

    suspend fun downloadLeaflet(entry: CatalogEntry) = withContext(Dispatchers.IO) {
        require(entry.registration.matches(Regex("[A-Za-z0-9._-]{1,40}")))
        val html = fetch("https://cima.aemps.es/cima/dochtml/p/${entry.registration}/Prospecto.html", 8_000_000)
        // A cheap check that the body looks like markup.
        require(html.contains("<", true))
        // Script and style blocks are removed with their contents before conversion so that their
        // text does not end up in the extracted text. The \1 makes the closing tag match the
        // opening one.
        val clean = Html.fromHtml(html.replace(Regex("<(script|style)\\b[^>]*>[\\s\\S]*?</\\1>", RegexOption.IGNORE_CASE), ""), Html.FROM_HTML_MODE_LEGACY).toString().trim()
        // Rejects results of 100 characters or fewer, before anything is written.
        require(clean.length > 100)
        val leaflet = File(folder, "p-${entry.registration}.txt")
        writeAtomic(leaflet, clean)
        // Written after the text; if this write fails, the text remains and leafletDate returns
        // empty.
        val leafletDate = File(folder, "p-${entry.registration}.date")
        writeAtomic(leafletDate, LocalDate.now().toString())
    }

    /**
     * Returns the body as UTF-8 text. It throws IllegalArgumentException for another host, for any
     * status other than 200 (redirects are not followed), or for a body larger than limit bytes.
     */
    private fun fetch(url: String, limit: Int): String {
        val connectionUrl = URL(url)
        require(connectionUrl.protocol == "https" && connectionUrl.host == "cima.aemps.es")
        val connection = connectionUrl.openConnection() as HttpsURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.instanceFollowRedirects = false
        try {
            if (connection.responseCode != 200) {
                val message = "AEMPS no responde en este momento (${connection.responseCode})."
                throw IllegalArgumentException(message)
            }
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Checked before each chunk is stored. Example: with a limit of 8_000_000,
                    // 7_990_000 bytes already held and a 16384-byte read, the total is 8_006_384,
                    // so the call fails.
                    require(output.size() + read <= limit)
                    output.write(buffer, 0, read)
                }
                return output.toString(Charsets.UTF_8.name())
            }
        } finally { connection.disconnect() }
    }

    /**
     * finishWrite replaces the target only when the write succeeded; failWrite discards the
     * partial data before the exception is rethrown.
     */
    private fun writeAtomic(file: File, text: String) {
        val atomic = AtomicFile(file); val output = atomic.startWrite()
        try { output.write(text.toByteArray(Charsets.UTF_8)); atomic.finishWrite(output) } catch (exception: Exception) { atomic.failWrite(output); throw exception }
    }

    companion object {
        /**
         * Registration and name are required, while a missing lab, ingredients or codes field
         * becomes empty.
         */
        fun parseEntries(rows: JSONArray): List<CatalogEntry> = buildList {
            for (index in 0 until rows.length()) {
                val row = rows.getJSONObject(index)
                val codes = row.optJSONArray("codes") ?: JSONArray()
                add(CatalogEntry(row.getString("registration"), row.getString("name"), row.optString("lab"),
                    buildList { for (cod in 0 until codes.length()) add(codes.getString(cod)) }, row.optString("ingredients")))
            }
        }
    }
}
