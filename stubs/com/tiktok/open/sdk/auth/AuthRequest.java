// Stand-in for TikTok OpenSDK's AuthRequest: what an authorization asks for.
package com.tiktok.open.sdk.auth;

/**
 * Unlike the SDK's AuthRequest, which can also take a state and a language, this stub holds only
 * these four values.
 */
public class AuthRequest {
    private final String clientKey;
    private final String scope;
    private final String redirectUri;
    private final String codeVerifier;

    public AuthRequest(String clientKey, String scope, String redirectUri, String codeVerifier) {
        this.clientKey = clientKey;
        this.scope = scope;
        this.redirectUri = redirectUri;
        this.codeVerifier = codeVerifier;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getScope() {
        return scope;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }
}
