package es.renretia.app.data

/**
 * Extracción del código nacional de un escaneo (código de barras o texto de la caja).
 */
object ScanText {
    fun nationalCode(raw: String): String? {
        // 1) AI (712) seguido de exactamente 6 dígitos.
        Regex("""(?:\(712\)|\u001D712|^712)(\d{6})""").find(raw)?.let { return it.groupValues[1] }

        // 2) GTIN-14 (AI 01) o, si no, todos los dígitos: un cero delante del EAN-13.
        // Prefijo 847000 = código nacional en los 6 dígitos siguientes; el dígito de
        // control evita falsos positivos.
        val gtin = Regex("""(?:\(01\)|^01)(\d{14})""").find(raw)?.groupValues?.get(1)
            ?: raw.filter { it.isDigit() }
        // A 14-digit GTIN with a leading zero is an EAN-13 padded to 14, so dropping the zero lets
        // the 847000 test apply.
        val ean13 = if (gtin.length == 14 && gtin.startsWith("0")) gtin.drop(1) else gtin
        if (ean13.length == 13 && ean13.startsWith("847000") && validGtin(ean13)) {
            // Takes the six digits between the prefix and the check digit. For example,
            // 8470001234568 gives 123456.
            return ean13.substring(6, 12)
        }

        // 3) Número escrito en el texto ("C.N." o "CÓDIGO NACIONAL").
        Regex("""(?:C[.]?\s*N[.]?|CÓDIGO NACIONAL)\s*[:.]?\s*(\d{6})""", RegexOption.IGNORE_CASE)
            .find(raw)?.let { return it.groupValues[1] }

        return null
    }

    /** Dígito de control GTIN (pesos 3 y 1). Evita aceptar un código mal leído. */
    fun validGtin(code: String): Boolean {
        if (code.length !in listOf(13, 14) || !code.all { it.isDigit() }) return false
        val body = code.dropLast(1)
        // Weights start at 3 on the digit next to the check digit, so the same loop handles 13 and
        // 14 digits.
        val sum = body.reversed().mapIndexed { i, c -> c.digitToInt() * (if (i % 2 == 0) 3 else 1) }.sum()
        // The outer % 10 turns a sum that is already a multiple of 10 into check digit 0, not 10.
        return (10 - sum % 10) % 10 == code.last().digitToInt()
    }

}
