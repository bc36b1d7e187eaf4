/*
 * Holds the access and refresh tokens and reads the user name from the access token.
 */
package pl.garrevo.mlibro.api;

public class UserCredentials implements ApiModel {

    private String refreshToken;
    private String accessToken;

    public UserCredentials(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * Returns null when there is no access token.
     */
    public String username() {
        String name = null;
        if (accessToken != null) {
            // Decodes the access token as a JWT with the auth0 library and reads its username
            // claim; a malformed token throws instead of returning null.
            name = new com.auth0.android.jwt.JWT(accessToken).getClaim("username").asString();
        }
        return name;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
