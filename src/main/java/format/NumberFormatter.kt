package format

/**
 * Writes the digits of a text in a widget's number format: Arabic-Indic digits for "arabic",
 * unchanged for any other format. Called as a function: `NumberFormatter("arabic")("12")` gives "١٢".
 * [flags] is accepted for callers that pass one and changes nothing.
 */
class NumberFormatter(private val numberFormat: String?, @Suppress("unused") private val flags: Int = 0) {
    operator fun invoke(text: String): String =
        if (numberFormat == "arabic") text.map { if (it in '0'..'9') '\u0660' + (it - '0') else it }.joinToString("") else text
}
