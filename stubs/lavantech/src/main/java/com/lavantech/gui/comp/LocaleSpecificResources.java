/*
 * Stand-in for com.lavantech.gui.comp.LocaleSpecificResources of the commercial LavanTech
 * DateTimePicker library, which no public registry serves. Only what the PDM GUI uses: the hour
 * format (12 or 24 hour clock) of the time shown by DateTimePicker's time panel.
 */
package com.lavantech.gui.comp;

public class LocaleSpecificResources {

    /** 1 = 12 hour clock with AM/PM, 2 = 24 hour clock. */
    private static int hourFormat = 2;

    private LocaleSpecificResources() {
    }

    public static void setHourFormat(int format) {
        hourFormat = format;
    }

    static String getTimePattern() {
        return hourFormat == 1 ? "hh:mm:ss a" : "HH:mm:ss";
    }
}
