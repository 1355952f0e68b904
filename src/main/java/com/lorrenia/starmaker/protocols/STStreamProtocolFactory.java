/*
 * Maps a URI string to an IStreamProtocol by prefix, checking three sources in order: one-shot
 * instances from configProtocol, then classes from registerProtocol, then the built-in asset,
 * content and file protocols. All state is static and shared by every caller. HashMap gives no
 * fixed order when several keys are prefixes of the same URI. setAppContext must run before asset
 * or content URIs are created; otherwise those protocols get a null context and open no stream.
 */
package com.lorrenia.starmaker.protocols;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

public class STStreamProtocolFactory {

    private static Context sAppContext;
    public static final String SCHEME_HTTP = "http://";
    public static final String SCHEME_HTTPS = "https://";
    public static final String SCHEME_CONTENT = "content://";
    public static final String SCHEME_ASSET = "assets://";

    private static HashMap<String, Class<? extends IStreamProtocol>> registerProtocolMap = new HashMap<>();
    private static HashMap<String, IStreamProtocol> configProtocolMap = new HashMap<>();

    public static Context getAppContext() {
        return sAppContext;
    }

    public static void setAppContext(Context context) {
        sAppContext = context.getApplicationContext();
    }

    public static IStreamProtocol create(String uriString) {
        uriString = uriString.replace(STStreamProtocol.SCHEME, "");
        if (TextUtils.isEmpty(uriString)) {
            return null;
        }
        for (String configKey :
                configProtocolMap.keySet()) {
            if (uriString.startsWith(configKey)) {
                // A configured instance is removed as it is returned, so it serves only one create
                // call; returning at once keeps the removal from disturbing the loop.
                return configProtocolMap.remove(configKey);
            }
        }
        for (String key :
                registerProtocolMap.keySet()) {
            if (uriString.startsWith(key)) {
                Class<? extends IStreamProtocol> protocol = registerProtocolMap.get(key);
                try {
                    // newInstance needs an accessible no-argument constructor. If it fails, the
                    // loop goes on to the remaining keys and then to the built-ins.
                    return protocol.newInstance();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
            }
        }
        if (uriString.startsWith(SCHEME_ASSET)) {
            return new STAssetProtocol(sAppContext);
        } else if (uriString.startsWith(SCHEME_CONTENT)) {
            return new STContentProtocol(sAppContext);
        } else {
            return new STFileProtocol();
        }
    }

    public static void registerProtocol(String key, Class<? extends IStreamProtocol> clazz) {
        // The first class registered for a key stays; later ones are ignored.
        if (!registerProtocolMap.containsKey(key)) {
            registerProtocolMap.put(key, clazz);
        }
    }

    public static void configProtocol(String key, IStreamProtocol protocol) {
        // Unlike registerProtocol, a later instance replaces the earlier one.
        configProtocolMap.put(key, protocol);
    }

    public static void removeProtocol(String key) {
        configProtocolMap.remove(key);
    }

    public static void clearConfigProtocol() {
        configProtocolMap.clear();
    }
}
