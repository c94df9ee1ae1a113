/*
 * Turns a plural attribute name into a singular one by stripping a trailing "es" or "s", with a
 * vowel test on the preceding letters to decide whether the ending belongs to the stem.
 */
package com.priraro.langpack.builder.rest.parser;

public class ParserUtils {

    // handles only plurals ending in 's' or 'es'
    public static String singularNameOf(String attributeName) {

        // Null and one-character names come back unchanged. "boxes" becomes "box" because 'x' is
        // not a vowel, and "items" becomes "item". "status" ('u') and "class" ('s') stay as they
        // are. "shoes" also stays: 'o' blocks the first rule and 'e' blocks the second.
        if (null != attributeName && attributeName.length() > 1) {
            int len = attributeName.length();
            char ch = attributeName.charAt(len - 1);
            char chPrev = attributeName.charAt(len - 2);
            if (len > 2 && 'e' == chPrev && 's' == ch
                    && !isVowelLike(attributeName.charAt(len - 3), false)) {
                return attributeName.substring(0, len - 2);
            }
            if ('s' == ch && !isVowelLike(chPrev, true)) {
                return attributeName.substring(0, len - 1);
            }
        }

        return attributeName;
    }

    /**
     * 'y' is never counted. 's' counts only when careAboutS is true, so a name ending in "ss" is
     * not trimmed.
     */
    public static boolean isVowelLike(char ch, boolean careAboutS) {
        return 'a' == ch || 'e' == ch || 'i' == ch || 'o' == ch || 'u' == ch
                || (careAboutS && 's' == ch);
    }
}
