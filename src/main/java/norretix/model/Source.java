/*
 * Abstract base whose subclasses supply a key string through getKey.
 */
package norretix.model;

public abstract class Source {
	
	public abstract String getKey();
	
}
