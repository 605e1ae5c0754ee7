/*
 * An immutable pair of widget width and height in pixels, with equality and hashing based on the
 * values.
 */
package app.calendar;

import text.TextUtils2;

public final class WidgetPx {
    public final int widthPx;
    public final int heightPx;

    public WidgetPx(int widthPx, int heightPx) {
        this.widthPx = widthPx;
        this.heightPx = heightPx;
    }

    /** Width first, so Kotlin can destructure a WidgetPx as (w, h). */
    public final int component1() {
        return this.widthPx;
    }

    /**
     * Returns the height, which is the second value when the object is destructured.
     */
    public final int component2() {
        return this.heightPx;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof WidgetPx)) {
            return false;
        }
        WidgetPx obj = (WidgetPx) other;
        return this.widthPx == obj.widthPx && this.heightPx == obj.heightPx;
    }

    @Override
    public final int hashCode() {
        // The hash is width * 31 + height. For example, width 2 and height 3 give 2 * 31 + 3 = 65,
        // while width 3 and height 2 give 95.
        return Integer.hashCode(this.heightPx) + (Integer.hashCode(this.widthPx) * 31);
    }

    @Override
    public final String toString() {
        return TextUtils2.concatFields("WidgetPx(widthPx=", this.widthPx, ", heightPx=", this.heightPx, ")");
    }
}
