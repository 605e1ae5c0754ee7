package app.calendar

/**
 * Date layouts DateFormatter.format writes, in Arabic: D is the day number, MONTH the month name,
 * Y the year, DAY the weekday name, H the Hijri era mark "هـ".
 */
enum class DateFormatType {
    D_MONTH_AR_Y,
    DAY_D_MONTH,
    DAY_AR_D_MONTH_Y,
    HIJRI_D_MONTH_Y,
    HIJRI_D_MONTH_Y_H,
    HIJRI_DAY_D_MONTH,
    DUAL_FULL_AR
}
