package pl.garrevo.mlibro.model;

/*
   Marker interface shared by the item wrappers.
 */

public interface Item {
}
