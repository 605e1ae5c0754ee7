/*
 * Maps a day-of-week number and a style key to an Android drawable resource id. There are three
 * paths. "days_v1" looks up a drawable by name at runtime. "s_v1" switches directly on the number.
 * Every other key turns the number into an Arabic day name through dayNames, then switches on that
 * name inside a per-style table, and an unrecognised key uses the default table. Nothing here
 * holds mutable state.
 */
package app.calendar;

import android.content.Context;

import collections.MapUtils;
import core.CharPair;
import text.TextUtils2;
import util.MathUtils;

import java.util.List;
import java.util.Map;

public abstract class StyleResources {
    /**
     * These are the style keys. style_a, styleone, white, syle2 and syle4 each have their own name
     * table. "fff" has no case of its own, so it gets the default table. days_v1 and s_v1 take the
     * two separate paths.
     */
    public static final List styleNames = MathUtils.listOf(new String[]{"style_a", "styleone", "white", "syle2", "syle4", "fff", "days_v1", "s_v1"});
    public static final Object dayNames = MapUtils.mapOf(new CharPair[]{
        new CharPair(1, "الأحد"),
        new CharPair(2, "الإثنين"),
        new CharPair(3, "الثلاثاء"),
        new CharPair(4, "الأربعاء"),
        new CharPair(5, "الخميس"),
        new CharPair(6, "الجمعة"),
        new CharPair(7, "السبت")
    });

    // Returns the drawable resource id for the given day of week (1..7) in the given style.
    public static int getDayDrawable(int i, Context context, String str) {
        if (!str.equals("days_v1")) {
            // The s_v1 numbers are matched one by one. Day 1 and any value outside 2..7 (for
            // example 0 or 8) all return 2131165740.
            if (str.equals("s_v1")) {
                if (i == 2) {
                    return 2131165741;
                }
                if (i == 3) {
                    return 2131165742;
                }
                if (i == 4) {
                    return 2131165743;
                }
                if (i == 5) {
                    return 2131165744;
                }
                if (i == 6) {
                    return 2131165745;
                }
                return i == 7 ? 2131165746 : 2131165740;
            }
            // Only keys 1..7 exist, so any other number returns null and is replaced with Sunday's
            // name. For example, i = 9 with "style_a" gives "الأحد" and then 2131165763.
            String str2 = (String) ((Map) dayNames).get(Integer.valueOf(i));
            if (str2 == null) {
                str2 = "الأحد";
            }
            // A switch on a String compares by equals, so the keys must match exactly, including
            // the spelling "syle2" and "syle4".
            switch (str) {
                case "style_a":
                    // The case labels are the hash codes of the seven day names, and equals then
                    // confirms the match. In this table, as in syle2, syle4, white and the default
                    // table, the fallback id is the Friday id. The Friday case therefore returns
                    // the same id whether equals succeeds or not.
                    switch (str2.hashCode()) {
                        case -623736602:
                            if (str2.equals("الجمعة")) {
                                return 2131165768;
                            }
                            return 2131165768;
                        case -623676483:
                            return str2.equals("الخميس") ? 2131165767 : 2131165768;
                        case 1503890664:
                            return str2.equals("الأحد") ? 2131165763 : 2131165768;
                        case 1503905880:
                            return str2.equals("السبت") ? 2131165769 : 2131165768;
                        case 1607973462:
                            return str2.equals("الأربعاء") ? 2131165766 : 2131165768;
                        case 1854510324:
                            return str2.equals("الثلاثاء") ? 2131165765 : 2131165768;
                        case 2131777727:
                            return str2.equals("الإثنين") ? 2131165764 : 2131165768;
                        default:
                            return 2131165768;
                    }
                case "syle2":
                    switch (str2.hashCode()) {
                        case -623736602:
                            if (str2.equals("الجمعة")) {
                                return 2131165761;
                            }
                            return 2131165761;
                        case -623676483:
                            return str2.equals("الخميس") ? 2131165760 : 2131165761;
                        case 1503890664:
                            return str2.equals("الأحد") ? 2131165756 : 2131165761;
                        case 1503905880:
                            return str2.equals("السبت") ? 2131165762 : 2131165761;
                        case 1607973462:
                            return str2.equals("الأربعاء") ? 2131165759 : 2131165761;
                        case 1854510324:
                            return str2.equals("الثلاثاء") ? 2131165758 : 2131165761;
                        case 2131777727:
                            return str2.equals("الإثنين") ? 2131165757 : 2131165761;
                        default:
                            return 2131165761;
                    }
                case "syle4":
                    switch (str2.hashCode()) {
                        case -623736602:
                            if (str2.equals("الجمعة")) {
                                return 2131165787;
                            }
                            return 2131165787;
                        case -623676483:
                            return str2.equals("الخميس") ? 2131165786 : 2131165787;
                        case 1503890664:
                            return str2.equals("الأحد") ? 2131165782 : 2131165787;
                        case 1503905880:
                            return str2.equals("السبت") ? 2131165788 : 2131165787;
                        case 1607973462:
                            return str2.equals("الأربعاء") ? 2131165785 : 2131165787;
                        case 1854510324:
                            return str2.equals("الثلاثاء") ? 2131165784 : 2131165787;
                        case 2131777727:
                            return str2.equals("الإثنين") ? 2131165783 : 2131165787;
                        default:
                            return 2131165787;
                    }
                // In this table the fallback is Sunday's id (2131165825), not Friday's. Friday has
                // its own id, 2131165830, and the Sunday case returns 2131165825 either way.
                case "styleone":
                    switch (str2.hashCode()) {
                        case -623736602:
                            if (str2.equals("الجمعة")) {
                                return 2131165830;
                            }
                            return 2131165825;
                        case -623676483:
                            return str2.equals("الخميس") ? 2131165829 : 2131165825;
                        case 1503890664:
                            if (str2.equals("الأحد")) {
                                return 2131165825;
                            }
                            return 2131165825;
                        case 1503905880:
                            return str2.equals("السبت") ? 2131165831 : 2131165825;
                        case 1607973462:
                            return str2.equals("الأربعاء") ? 2131165828 : 2131165825;
                        case 1854510324:
                            return str2.equals("الثلاثاء") ? 2131165827 : 2131165825;
                        case 2131777727:
                            return str2.equals("الإثنين") ? 2131165826 : 2131165825;
                        default:
                            return 2131165825;
                    }
                case "white":
                    switch (str2.hashCode()) {
                        case -623736602:
                            if (str2.equals("الجمعة")) {
                                return 2131165353;
                            }
                            return 2131165353;
                        case -623676483:
                            return str2.equals("الخميس") ? 2131165352 : 2131165353;
                        case 1503890664:
                            return str2.equals("الأحد") ? 2131165348 : 2131165353;
                        case 1503905880:
                            return str2.equals("السبت") ? 2131165354 : 2131165353;
                        case 1607973462:
                            return str2.equals("الأربعاء") ? 2131165351 : 2131165353;
                        case 1854510324:
                            return str2.equals("الثلاثاء") ? 2131165350 : 2131165353;
                        case 2131777727:
                            return str2.equals("الإثنين") ? 2131165349 : 2131165353;
                        default:
                            return 2131165353;
                    }
                default:
                    switch (str2.hashCode()) {
                        case -623736602:
                            if (str2.equals("الجمعة")) {
                                return 2131165457;
                            }
                            return 2131165457;
                        case -623676483:
                            return str2.equals("الخميس") ? 2131165456 : 2131165457;
                        case 1503890664:
                            return str2.equals("الأحد") ? 2131165452 : 2131165457;
                        case 1503905880:
                            return str2.equals("السبت") ? 2131165458 : 2131165457;
                        case 1607973462:
                            return str2.equals("الأربعاء") ? 2131165455 : 2131165457;
                        case 1854510324:
                            return str2.equals("الثلاثاء") ? 2131165454 : 2131165457;
                        case 2131777727:
                            return str2.equals("الإثنين") ? 2131165453 : 2131165457;
                        default:
                            return 2131165457;
                    }
            }
        }
        int identifier = context.getResources().getIdentifier(TextUtils2.concat("days", i), "drawable", context.getPackageName());
        return identifier != 0 ? identifier : 2131165452;
    }
}
