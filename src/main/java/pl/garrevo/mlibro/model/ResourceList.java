/*
 * A Listable container for ScoreReport items; getItems returns the same list that was passed in.
 */
package pl.garrevo.mlibro.model;

import java.util.ArrayList;

public class ResourceList implements Listable {

    private ArrayList<ScoreReport> items;

    public ResourceList(ArrayList<ScoreReport> items) {
        this.items = items;
    }

    public ArrayList<ScoreReport> getItems() {
        return items;
    }

}
