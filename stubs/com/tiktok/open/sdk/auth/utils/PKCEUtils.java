// Stand-in for TikTok OpenSDK's PKCEUtils: makes a PKCE code verifier (RFC 7636).
package com.tiktok.open.sdk.auth.utils;

import java.security.SecureRandom;

public final class PKCEUtils {
    private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
    private static final SecureRandom RANDOM = new SecureRandom();

    private PKCEUtils() { }

    public static String generateCodeVerifier() {
        StringBuilder verifier = new StringBuilder(64);
        for (int i = 0; i < 64; i++) {
            verifier.append(UNRESERVED.charAt(RANDOM.nextInt(UNRESERVED.length())));
        }
        return verifier.toString();
    }
}
