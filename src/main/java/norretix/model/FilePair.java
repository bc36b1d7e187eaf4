/*
 * Holds a source file and a target file, both set once by the constructor, which takes the source
 * first.
 */
package norretix.model;

import java.io.File;

public class FilePair {

	private File target;
	
	private File source;

	public FilePair(File source, File target) {
		this.target = target;
		this.source = source;
	}

	public File getTarget() {
		return target;
	}

	public File getSource() {
		return source;
	}
}
