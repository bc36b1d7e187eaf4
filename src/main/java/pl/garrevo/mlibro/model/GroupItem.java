/*
 * List Item made of a ValueItem header and the child items under it; both are held and returned as
 * given.
 */
package pl.garrevo.mlibro.model;

import java.util.List;

public class GroupItem implements Item {

    private ValueItem header;
    private List<Item> children;

    public GroupItem(ValueItem header, java.util.List<Item> children) {
        this.header = header;
        this.children = children;
    }

    public ValueItem getHeader() {
        return header;
    }

    public List<Item> getChildren() {
        return children;
    }
}
