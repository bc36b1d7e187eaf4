/*
 * Wraps the Assignment list of a response; getItems returns the same list object.
 */
package pl.garrevo.mlibro.api;

import java.util.ArrayList;

import pl.garrevo.mlibro.model.Assignment;

public class EbookList implements ApiModel {
    private ArrayList<Assignment> items;

    public EbookList(ArrayList<Assignment> items) {
        this.items = items;
    }

    public ArrayList<Assignment> getItems() {
        return items;
    }
}
