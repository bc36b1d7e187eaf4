package pl.garrevo.mlibro.api;

import java.util.ArrayList;

import pl.garrevo.mlibro.model.EbookEntry;

/**
 * Holds the list of ebook entries returned by the API.
 */
public class EbookList implements ApiModel {
    private ArrayList<EbookEntry> items;

    public EbookList(ArrayList<EbookEntry> items) {
        this.items = items;
    }

    public ArrayList<EbookEntry> getItems() {
        return items;
    }
}
