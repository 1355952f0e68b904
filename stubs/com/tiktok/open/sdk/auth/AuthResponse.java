// Stand-in for TikTok OpenSDK's AuthResponse: the outcome read from the redirect back to the app.
package com.tiktok.open.sdk.auth;

public class AuthResponse {
    private final String authCode;
    private final String state;
    private final String grantedPermissions;
    private final int errorCode;
    private final String errorMsg;
    private final String authError;
    private final String authErrorDescription;

    public AuthResponse(String authCode, String state, String grantedPermissions, int errorCode,
                        String errorMsg, String authError, String authErrorDescription) {
        this.authCode = authCode;
        this.state = state;
        this.grantedPermissions = grantedPermissions;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.authError = authError;
        this.authErrorDescription = authErrorDescription;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getState() {
        return state;
    }

    public String getGrantedPermissions() {
        return grantedPermissions;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getAuthError() {
        return authError;
    }

    public String getAuthErrorDescription() {
        return authErrorDescription;
    }

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
