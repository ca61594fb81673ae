// Stand-in for Couchbase Lite 1.x: auth.AuthenticatorFactory (HTTP basic authentication).
package com.couchbase.lite.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AuthenticatorFactory {

    public static Authenticator createBasicAuthenticator(String username, String password) {
        String token = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return () -> "Basic " + token;
    }
}
