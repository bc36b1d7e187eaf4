/*
 * Listable pair of title and subtitle.
 */
package pl.garrevo.mlibro.model;

public class TitledItem implements Listable {

    private String title;
    private String subtitle;

    public TitledItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * Formats as the title followed by the subtitle in parentheses, e.g. Math (Grade 2); a null
     * subtitle prints as (null).
     */
    public String label() {
        return title + " (" + subtitle + ")";
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return label();
    }

}
