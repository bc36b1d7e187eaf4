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
     * Reverses encode: "a &lt; b" gives back "a < b"; line breaks and other text stay.
     */
    public static String decode(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * Removes every tag and keeps the text between them, entities included, so
     * "<p>ok&oacute;</p>" gives "ok&oacute;".
     */
    public static String stripTags(String html) {
        return html.replaceAll("<[^>]*>", "");
    }

}
