/*
 * convert hands back the typed chat text unchanged, null included.
 */
package util;

/**
 * Converts the text typed in the chat box before it is sent. The text goes out as typed.
 */
public class TextConverter {

    public static String convert(String text) {
        return text;
    }
}
