package com.lornerex.solution.util;

public class TextHelper {

    /**
     * True for null or a string of no characters.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
