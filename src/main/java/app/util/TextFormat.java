package app.util;

import android.text.TextUtils;

public class TextFormat {

    /**
     * HTML-encodes the characters < > & " and ', so "a < b" becomes "a &lt; b"; other
     * characters, national letters included, stay as they are.
     */
    public static String encode(String text) {
        return TextUtils.htmlEncode(text);
    }

    /**
     * Removes every tag and keeps the text between them, entities included, so
     * "<p>ok&oacute;</p>" gives "ok&oacute;".
     */
    public static String stripTags(String html) {
        return html.replaceAll("<[^>]*>", "");
    }

}
