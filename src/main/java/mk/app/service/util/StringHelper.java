package mk.app.service.util;

public class StringHelper {

    /**
     * True for a string with at least one character.
     */
    public static boolean isAvailable(String text) {
        return text != null && text.length() > 0;
    }

    /**
     * True for a string with at least one character that is not white space.
     */
    public static boolean isStringAvailable(String text) {
        return text != null && text.trim().length() > 0;
    }
}
