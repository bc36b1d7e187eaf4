/*
 * List Item holding a single string value, returned as given.
 */
package pl.garrevo.mlibro.model;

public class ValueItem implements Item {

    private String value;

    public ValueItem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
