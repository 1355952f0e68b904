// Stand-in for the flutter_facebook_auth plugin (a sign-in service: plain): on its channel, login signs in at once with the permissions asked (a fresh current AccessToken, no network), getAccessToken answers the current one, logOut clears it.
package app.meedu.flutter_facebook_auth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class FlutterFacebookAuthPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "app.meedu/flutter_facebook_auth");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "login": {
                List<String> permissions = call.argument("permissions");
                long now = System.currentTimeMillis();
                // A long-lived token lasts 60 days, data access 90 days.
                AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), applicationId(),
                        Long.toUnsignedString(new SecureRandom().nextLong()),
                        permissions != null ? permissions : Collections.<String>emptyList(), Collections.<String>emptyList(),
                        new Date(now + TimeUnit.DAYS.toMillis(60)), new Date(now + TimeUnit.DAYS.toMillis(90)));
                AccessToken.setCurrentAccessToken(token);
                result.success(toMap(token));
                break;
            }
            case "getAccessToken": {
                AccessToken token = AccessToken.getCurrentAccessToken();
                result.success(token != null ? toMap(token) : null);
                break;
            }
            case "logOut":
                LoginManager.getInstance().logOut();
                result.success(null);
                break;
            // Other calls get notImplemented here, such as getUserData, which the real plugin
            // answers from the Graph API.
            default:
                result.notImplemented();
        }
    }

    /** The Facebook app id from the manifest's com.facebook.sdk.ApplicationId, as the SDK reads it. */
    private String applicationId() {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return meta != null ? meta.getString("com.facebook.sdk.ApplicationId") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static Map<String, Object> toMap(AccessToken token) {
        Map<String, Object> map = new HashMap<>();
        map.put("token", token.getToken());
        map.put("applicationId", token.getApplicationId());
        map.put("userId", token.getUserId());
        map.put("grantedPermissions", new ArrayList<>(token.getPermissions()));
        map.put("declinedPermissions", new ArrayList<>(token.getDeclinedPermissions()));
        map.put("expires", token.getExpires().getTime());
        map.put("dataAccessExpirationTime", token.getDataAccessExpirationTime().getTime());
        return map;
    }
}
