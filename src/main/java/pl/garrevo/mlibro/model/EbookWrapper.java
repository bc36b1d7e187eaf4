/*
 * Holds one Ebook so it can be handled as an Item.
 */
package pl.garrevo.mlibro.model;

public class EbookWrapper implements Item {

    private Ebook ebook;

    public EbookWrapper(Ebook item) {
        ebook = item;
    }

    public Ebook getEbook() {
        return ebook;
    }

}
