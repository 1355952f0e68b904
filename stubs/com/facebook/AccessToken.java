// Stand-in for the Facebook SDK's access token: no sign-in service here, so the current token is the one LoginManager holds.
package com.facebook;

public final class AccessToken {
    private static volatile AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
