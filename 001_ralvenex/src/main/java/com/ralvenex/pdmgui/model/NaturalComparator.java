/*
 * Orders strings case-insensitively, one character at a time, except that where both strings have
 * a run of digits at the same point, the runs are compared as whole numbers. The walk keeps one
 * index per string because equal numbers may be written with a different count of digits, as in
 * "a007" and "a7". Null arguments throw a NullPointerException at the first length() call.
 */
package com.ralvenex.pdmgui.model;

import java.util.Comparator;

/**
 * Orders strings so that runs of digits compare by value, e.g. "dev2" before "dev10".
 */
public final class NaturalComparator implements Comparator<String> {

    /**
     * One shared instance, since the comparator keeps no state.
     */
    private static final NaturalComparator INSTANCE = new NaturalComparator();

    private NaturalComparator() {
    }

    public static Comparator<String> getNaturalComparator() {
        return INSTANCE;
    }

    @Override
    public int compare(String s1, String s2) {
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i), c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int e1 = i, e2 = j;
                while (e1 < s1.length() && Character.isDigit(s1.charAt(e1))) e1++;
                while (e2 < s2.length() && Character.isDigit(s2.charAt(e2))) e2++;
                // Leading zeros are skipped, then the longer run is the larger number.
                String n1 = s1.substring(i, e1).replaceFirst("^0+(?=.)", "");
                String n2 = s2.substring(j, e2).replaceFirst("^0+(?=.)", "");
                // Once leading zeros are gone, a longer run is a larger number, and runs of equal
                // length compare digit by digit. No run is parsed, so runs of any length work. "2"
                // against "10" gives 1 - 2 = -1; "007" against "7" gives 0 and the walk goes on.
                int diff = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
                if (diff != 0) return diff;
                i = e1;
                j = e2;
            } else {
                // "A" and "a" count as equal.
                int diff = Character.toLowerCase(c1) - Character.toLowerCase(c2);
                if (diff != 0) return diff;
                i++;
                j++;
            }
        }
        // When one string runs out first, the one with more characters left sorts later: "dev"
        // against "dev2" gives 0 - 1 = -1.
        return (s1.length() - i) - (s2.length() - j);
    }
}
