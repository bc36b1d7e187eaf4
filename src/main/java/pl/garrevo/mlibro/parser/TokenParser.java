/*
 * Reads a token file into UserCredentials: "token" is required and a missing one throws
 * JSONException, while "refresh_token" is optional and becomes null when absent.
 */
package pl.garrevo.mlibro.parser;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.FileUtils;
import pl.garrevo.mlibro.api.UserCredentials;

public class TokenParser
{
    public UserCredentials parseTokenFile(File f) throws JSONException {
        String content = FileUtils.readFileToString(f);
        JSONObject root = new JSONObject(content);
        String accessToken = root.getString("token");
        String refreshToken = root.optString("refresh_token", null);
        return new UserCredentials(accessToken, refreshToken);
    }
}
