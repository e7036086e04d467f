/*
 * Strips accents and lowercases text, so "Ébano" becomes "ebano".
 */
package es.renretia.app.data

import java.text.Normalizer
import java.util.Locale

fun normalized(value: String) = Normalizer.normalize(value, Normalizer.Form.NFD)
    .replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)
