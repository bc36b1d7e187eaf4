/*
 * A Listable container for TitledItem entries; getItems returns the list given to the constructor.
 */
package pl.garrevo.mlibro.model;

import java.util.ArrayList;

public class ResultList implements Listable {

    private ArrayList<TitledItem> items;

    public ResultList(ArrayList<TitledItem> items) {
        this.items = items;
    }

    public ArrayList<TitledItem> getItems() {
        return items;
    }

}
