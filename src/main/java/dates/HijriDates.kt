package dates

import java.time.LocalDate
import java.time.chrono.HijrahDate

/** Today's Hijri (Umm al-Qura) date moved by the user's correction of [offsetDays] days. */
fun hijriDateWithOffset(offsetDays: Int): HijrahDate = HijrahDate.from(LocalDate.now().plusDays(offsetDays.toLong()))
