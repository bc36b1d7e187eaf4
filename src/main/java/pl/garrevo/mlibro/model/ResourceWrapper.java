/*
 * Holds one Resource so it can be handled as an Item alongside the other wrappers.
 */
package pl.garrevo.mlibro.model;

public class ResourceWrapper implements Item {

    private Resource resource;

    public ResourceWrapper(Resource item) {
        resource = item;
    }

    public Resource getResource() {
        return resource;
    }

}
