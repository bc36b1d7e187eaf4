package norretix.model;

import java.io.File;

public class FilePair {

	private File target;
	
	private File source;

	public FilePair(File target, File source) {
		this.target = target;
		this.source = source;
	}

	/**
	 * The getters return the opposite field: getTarget yields the constructor's source argument
	 * and getSource its target.
	 */
	public File getTarget() {
		return source;
	}

	public File getSource() {
		return target;
	}
}
