/*
 * Marker interface with no members; the response classes here implement it.
 */
package pl.garrevo.mlibro.api;

public interface ApiModel {
}
