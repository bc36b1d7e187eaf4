package pl.garrevo.mlibro.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import norretix.model.Header;
import pl.garrevo.mlibro.sync.UserPreferences;

/**
 * Headers for the calls that are not built from a Request: the stored token of the signed-in
 * user, none before sign-in.
 */
public class HeaderBuilder {

    public static List<Header> buildHeaders(Context context) {
        List<Header> headers = new ArrayList<Header>(1);
        String token = UserPreferences.getToken(context);
        if (token != null) {
            headers.add(Header.jwtHeader(token));
        }
        return headers;
    }
}
