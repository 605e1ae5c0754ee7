package app.widget.render

/**
 * How GregorianMonthWidgetProviderr lays out its date line, stored by the settings screen as the
 * lower-case [key] ("short_numeric", "year_first", "full", "day_month", "month_year").
 */
enum class DateLineStyle(val key: String) {
    SHORT_NUMERIC("short_numeric"),
    YEAR_FIRST("year_first"),
    DAY_MONTH_NAME_YEAR("full"),
    DAY_MONTH_NAME("day_month"),
    MONTH_NAME_YEAR("month_year");

    companion object {
        /** The style stored as [value] (its key or enum name, any case); null or unknown gives SHORT_NUMERIC. */
        fun parseDateStyle(value: String?): DateLineStyle {
            val v = value?.trim() ?: return SHORT_NUMERIC
            return entries.firstOrNull { it.key.equals(v, ignoreCase = true) || it.name.equals(v, ignoreCase = true) } ?: SHORT_NUMERIC
        }
    }
}
