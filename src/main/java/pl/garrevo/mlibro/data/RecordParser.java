package pl.garrevo.mlibro.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.garrevo.mlibro.model.LessonLink;

/**
 * Reads the text of a lesson QR code: the address of the lesson's page, ".../lesson/view/<lesson id>"
 * (the page LessonLink.buildViewUrl opens). Any other text gives null, and the caller shows it as it is.
 */
public class RecordParser {

    private static final Pattern LESSON_PAGE = Pattern.compile("/lesson/view/([^/?#\\s]+)");

    public LessonLink parse(String qrText) {
        if (qrText == null) {
            return null;
        }
        Matcher matcher = LESSON_PAGE.matcher(qrText);
        if (!matcher.find()) {
            return null;
        }
        String id = matcher.group(1);
        return new LessonLink(id, null, id);
    }
}
