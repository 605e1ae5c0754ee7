/*
 * An immutable value that holds one date in the Gregorian calendar and in the Hijri calendar,
 * together with a Gregorian day of week. Equality, hashing and the text form all use the same
 * seven fields, so two instances match only when every field matches.
 */
package app.calendar;

import text.TextUtils2;

public final class DateData {
    public final int gregDay;
    public final int gregMonthIndex;
    public final int gregYear;
    public final int gregDayOfWeek;
    public final int hijriDay;
    public final int hijriMonthIndex;
    public final int hijriYear;

    public DateData(int gregDay, int gregMonthIndex, int gregYear, int gregDayOfWeek, int hijriDay, int hijriMonthIndex, int hijriYear) {
        this.gregDay = gregDay;
        this.gregMonthIndex = gregMonthIndex;
        this.gregYear = gregYear;
        this.gregDayOfWeek = gregDayOfWeek;
        this.hijriDay = hijriDay;
        this.hijriMonthIndex = hijriMonthIndex;
        this.hijriYear = hijriYear;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DateData)) {
            return false;
        }
        DateData obj = (DateData) other;
        // Each of the seven fields has to be equal. The day of week counts as well, so two objects
        // with the same dates but different weekday numbers are not equal.
        return this.gregDay == obj.gregDay && this.gregMonthIndex == obj.gregMonthIndex && this.gregYear == obj.gregYear && this.gregDayOfWeek == obj.gregDayOfWeek && this.hijriDay == obj.hijriDay && this.hijriMonthIndex == obj.hijriMonthIndex && this.hijriYear == obj.hijriYear;
    }

    @Override
    public final int hashCode() {
        int i = TextUtils2.hashCombine(this.hijriMonthIndex, TextUtils2.hashCombine(this.hijriDay, TextUtils2.hashCombine(this.gregDayOfWeek, TextUtils2.hashCombine(this.gregYear, TextUtils2.hashCombine(this.gregMonthIndex, Integer.hashCode(this.gregDay) * 31, 31), 31), 31), 31), 31);
        return Integer.hashCode(this.hijriYear) + i;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("DateData(gregDay=");
        sb.append(this.gregDay);
        sb.append(", gregMonthIndex=");
        sb.append(this.gregMonthIndex);
        sb.append(", gregYear=");
        sb.append(this.gregYear);
        sb.append(", gregDayOfWeek=");
        sb.append(this.gregDayOfWeek);
        sb.append(", hijriDay=");
        sb.append(this.hijriDay);
        sb.append(", hijriMonthIndex=");
        sb.append(this.hijriMonthIndex);
        sb.append(", hijriYear=");
        // The last field and the closing parenthesis go to the helper together with the builder,
        // and the helper's result is the returned string.
        return TextUtils2.appendAndBuild(this.hijriYear, ")", sb);
    }
}
