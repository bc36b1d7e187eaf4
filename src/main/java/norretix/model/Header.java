package norretix.model;

public class Header {

	private String name;
	private String value;
	
	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	/**
	 * The scheme word is "JWT", not "Bearer", despite the method name.
	 */
	public static Header bearerHeader(String token) {
		return new Header("Authorization", "JWT " + token);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
