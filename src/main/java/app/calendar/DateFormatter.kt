package app.calendar

/** Gregorian and Hijri dates, month and day names, formatted for the widgets. */
object DateFormatter {
    // ---- spine: start, channels, receivers, services, workers, update chain ----

    // ---- clock widgets ----

    /** Arabic weekday names, Sunday first, indexed by DateData.gregDayOfWeek. */
    val dayNames: List<String> = listOf("الأحد", "الإثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت")

    /** Arabic Gregorian month names, January first, indexed by DateData.gregMonthIndex. */
    val gregMonthNames: List<String> = listOf(
        "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
    )

    /** Arabic Hijri month names, Muharram first, indexed by DateData.hijriMonthIndex. */
    val hijriMonthNames: List<String> = listOf(
        "محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
        "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"
    )

    /**
     * Today's Gregorian date and the Umm al-Qura Hijri date of today moved by [hijriOffset] days
     * (the user's correction, may be negative).
     */
    @JvmStatic
    fun currentDate(hijriOffset: Int): DateData {
        val today = java.time.LocalDate.now()
        val hijri = java.time.chrono.HijrahDate.from(today.plusDays(hijriOffset.toLong()))
        return DateData(
            today.dayOfMonth, today.monthValue - 1, today.year, today.dayOfWeek.value % 7,
            hijri.get(java.time.temporal.ChronoField.DAY_OF_MONTH),
            hijri.get(java.time.temporal.ChronoField.MONTH_OF_YEAR) - 1,
            hijri.get(java.time.temporal.ChronoField.YEAR)
        )
    }

    /** Same as [currentDate]. */
    @JvmStatic
    fun dateDataFor(hijriOffset: Int): DateData = currentDate(hijriOffset)

    /** Same as [currentDate]. */
    @JvmStatic
    fun getDates(hijriOffset: Int): DateData = currentDate(hijriOffset)

    /** Same as [currentDate]. */
    @JvmStatic
    fun computeDate(hijriOffset: Int): DateData = currentDate(hijriOffset)

    /**
     * Writes [date] in the layout [type]; digits are Arabic-Indic when [numberFormat] is "arabic".
     * For example D_MONTH_AR_Y gives "15 يناير 2026" and HIJRI_D_MONTH_Y_H "25 رجب 1447 هـ".
     */
    @JvmStatic
    fun format(date: DateData, type: DateFormatType, numberFormat: String?): String {
        val day = dayNames[date.gregDayOfWeek]
        val greg = "${date.gregDay} ${gregMonthNames[date.gregMonthIndex]}"
        val hijri = "${date.hijriDay} ${hijriMonthNames[date.hijriMonthIndex]}"
        val text = when (type) {
            DateFormatType.D_MONTH_AR_Y -> "$greg ${date.gregYear}"
            DateFormatType.DAY_D_MONTH -> "$day $greg"
            DateFormatType.DAY_AR_D_MONTH_Y -> "$day $greg ${date.gregYear}"
            DateFormatType.HIJRI_D_MONTH_Y -> "$hijri ${date.hijriYear}"
            DateFormatType.HIJRI_D_MONTH_Y_H -> "$hijri ${date.hijriYear} هـ"
            DateFormatType.HIJRI_DAY_D_MONTH -> "$day $hijri"
            DateFormatType.DUAL_FULL_AR -> "$day $greg ${date.gregYear} م - $hijri ${date.hijriYear} هـ"
        }
        return if (numberFormat == "arabic") WidgetUtils.toArabicDigits(text) else text
    }

    // ---- calendar and date widgets ----

    /** Same list as [gregMonthNames]. */
    @JvmStatic
    val gregorianMonths: List<String> get() = gregMonthNames

    /** Same list as [hijriMonthNames]. */
    @JvmStatic
    val hijriMonths: List<String> get() = hijriMonthNames

    /** Same as [currentDate]. */
    @JvmStatic
    fun getDateData(hijriOffset: Int): DateData = currentDate(hijriOffset)

    /** Same as [currentDate]. */
    @JvmStatic
    fun computeDateData(hijriOffset: Int): DateData = currentDate(hijriOffset)

    /** Same as [format]. */
    @JvmStatic
    fun formatDate(date: DateData, type: DateFormatType, numberFormat: String?): String = format(date, type, numberFormat)

    // ---- prayer-time widgets ----

    // ---- weather, device and app widgets ----

    // ---- football and text widgets ----

    // ---- parts no job reaches ----
}
