package pl.garrevo.mlibro.api;

public class UserCredentials implements ApiModel {

    private String token;
    private String profile;

    public UserCredentials(String profile, String token) {
        this.profile = profile;
        this.token = token;
    }

    /**
     * Returns null when there is no profile.
     */
    public String username() {
        String name = null;
        if (profile != null) {
            name = new com.auth0.android.jwt.JWT(profile).getClaim("username").asString();
        }
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getProfile() {
        return profile;
    }
}
