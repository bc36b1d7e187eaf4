/*
 * Holds the name and value of one HTTP request header; jwtHeader builds an Authorization header
 * whose value is JWT followed by the token.
 */
package norretix.model;

public class Header {

	private String name;
	private String value;
	
	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public static Header jwtHeader(String token) {
		return new Header("Authorization", "JWT " + token);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
