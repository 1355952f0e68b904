// Stand-in for TikTok OpenSDK's AuthApi: no TikTok app here, so authorize grants the request itself and starts the redirect back to this app (which reaches the activity's onNewIntent) with a fresh code; the response is parsed from that redirect.
package com.tiktok.open.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

public class AuthApi {
    public enum AuthMethod { TikTokApp, ChromeTab }

    private final Activity activity;

    public AuthApi(Activity activity) {
        this.activity = activity;
    }

    public boolean authorize(AuthRequest request, AuthMethod method) {
        Uri redirect = Uri.parse(request.getRedirectUri()).buildUpon()
                .appendQueryParameter("code", UUID.randomUUID().toString())
                .appendQueryParameter("scopes", request.getScope())
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, redirect).setPackage(activity.getPackageName());
        activity.startActivity(intent);
        return true;
    }

    public AuthResponse getAuthResponseFromIntent(Intent intent, String redirectUrl) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !data.toString().startsWith(redirectUrl)) {
            return null;
        }
        String code = data.getQueryParameter("code");
        String error = data.getQueryParameter("error");
        int errorCode = code != null && error == null ? 0 : -1;
        return new AuthResponse(code, data.getQueryParameter("state"), data.getQueryParameter("scopes"),
                errorCode, null, error, data.getQueryParameter("error_description"));
    }
}
