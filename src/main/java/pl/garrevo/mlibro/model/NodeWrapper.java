/*
 * Holds one BookItem node so it can be handled as an Item.
 */
package pl.garrevo.mlibro.model;

public class NodeWrapper implements Item {

    private BookItem node;

    public NodeWrapper(BookItem item) {
        node = item;
    }

    public BookItem getNode() {
        return node;
    }

}
