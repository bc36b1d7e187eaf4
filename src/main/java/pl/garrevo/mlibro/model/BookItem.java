package pl.garrevo.mlibro.model;

/**
 * A link resource: its title, the address it opens and the icon shown for it.
 */
public class BookItem {

    private String title;
    private String url;
    private String imageUrl;

    public BookItem(String title, String url, String imageUrl) {
        this.title = title;
        this.url = url;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
