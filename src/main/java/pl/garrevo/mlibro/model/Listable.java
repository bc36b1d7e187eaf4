package pl.garrevo.mlibro.model;

/*
   Marker interface for the list containers.
 */

public interface Listable {
}
