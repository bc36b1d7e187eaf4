/*
 * A content source URL with a title and an optional two-letter language code.
 */
package pl.garrevo.mlibro.model;

public class Source {

    private String url;
    private String title;
    private String languageCode;

    /**
     * The URL also serves as the title.
     */
    public Source(String url) {
        this.url = url;
        title = url;
    }

    public Source(String language, String url, String title) {
        this.url = url;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getLanguageCode() {
        return languageCode;
    }


    public String getHost() {
        String value = url.replace("http://", "").replace("https://", "");
        return value;
    }

    public String getUrl() {
        return url;
    }

    public void setLabel(String value) {

    }

    /**
     * Keeps the first two letters in lower case, so "PL-pl" becomes "pl". The value must not be
     * null.
     */
    public void setLanguageCode(String value) {
        if(value.length() > 2) {
            value = value.substring(0, 2);
        }

        value = value.toLowerCase();

        languageCode = value;
    }

}
