/*
 * Keeps the push analytics context in its own private preferences file and rebuilds a complete
 * context from it on demand. sync writes a full snapshot from a key-value map and logs the outcome
 * through NativePushAnalyticsDiagnostics. load and currentIdentity read the snapshot back, filling
 * blanks from package info, the locale and fixed defaults. Both readers first run a one-time
 * migration from the legacy Flutter preferences when no snapshot is marked as synced, so the first
 * read on a fresh store seeds it.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import java.net.URI
import java.util.Locale

class NativePushAnalyticsContextStore(
    context: Context,
) {
    /**
     * Using the application context means a store built from an activity does not keep that
     * activity reachable.
     */
    private val appContext = context.applicationContext
    private val preferences =
        appContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )

    /**
     * Rejects the whole snapshot, writing and logging nothing, unless "endpoint" parses as an http
     * or https URI with a host. Otherwise every key is overwritten: an absent string argument
     * becomes "", and an absent or unparsable number becomes 0, e.g. uid "42" stores 42 and uid
     * "abc" stores 0. isGuest is true only for Boolean true or the exact text "true". Returns the
     * result of the synchronous commit.
     */
    fun sync(arguments: Map<*, *>): Boolean {
        val endpoint = arguments["endpoint"]?.toString()?.takeIf { isHttpEndpoint(it) } ?: return false
        val committed =
            preferences
                .edit()
                .putBoolean(KEY_SYNCED, true)
                .putString(KEY_SOURCE, SOURCE_FLUTTER_SYNC)
                .putString(KEY_ENDPOINT, endpoint)
                .putString(KEY_APP_NAME, arguments["appName"]?.toString().orEmpty())
                .putString(KEY_APP_LANGUAGE, arguments["appLanguage"]?.toString().orEmpty())
                .putString(KEY_DEVICE_ID, arguments["deviceId"]?.toString().orEmpty())
                .putString(KEY_INSTALL_MARK, arguments["installMark"]?.toString().orEmpty())
                .putString(KEY_APP_VERSION, arguments["appVersion"]?.toString().orEmpty())
                .putString(KEY_APP_VERSION_CODE, arguments["appVersionCode"]?.toString().orEmpty())
                .putString(KEY_USER_AGENT, arguments["userAgent"]?.toString().orEmpty())
                .putString(KEY_APPSFLYER_ID, arguments["appsflyerId"]?.toString().orEmpty())
                .putString(KEY_FIREBASE_ID, arguments["firebaseId"]?.toString().orEmpty())
                .putLong(KEY_UID, arguments["uid"].asLong())
                .putLong(KEY_SID, arguments["sid"].asLong())
                .putBoolean(KEY_IS_GUEST, arguments["isGuest"].asBoolean())
                .commit()
        // Logs only the endpoint host and whether each identifier is blank, never the identifier
        // values.
        val fields =
            arrayOf(
                "result" to if (committed) "success" else "failure",
                "host" to NativePushAnalyticsDiagnostics.endpointHost(endpoint),
                "deviceId" to
                    NativePushAnalyticsDiagnostics.presence(
                        arguments["deviceId"]?.toString().orEmpty(),
                    ),
                "appsflyerId" to
                    NativePushAnalyticsDiagnostics.presence(
                        arguments["appsflyerId"]?.toString().orEmpty(),
                    ),
                "firebaseId" to
                    NativePushAnalyticsDiagnostics.presence(
                        arguments["firebaseId"]?.toString().orEmpty(),
                    ),
            )
        // A failed commit is logged at warning level with result=failure.
        if (committed) {
            NativePushAnalyticsDiagnostics.info("context_sync", *fields)
        } else {
            NativePushAnalyticsDiagnostics.warn("context_sync", *fields)
        }
        return committed
    }

    /**
     * Each field falls back when its stored value is missing or blank, so a full context is
     * returned even from an empty store.
     */
    fun load(): NativePushAnalyticsContext {
        if (!preferences.getBoolean(KEY_SYNCED, false)) {
            migrateLegacyFlutterPreferences()
        }
        // A failed package lookup leaves packageInfo null, which makes both the detected version
        // name and the version code fallback "".
        val packageInfo =
            runCatching {
                appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            }.getOrNull()
        // The rewrite below turns a detected "1.4.2" on the matching package into "3.4.2"; "10.2"
        // does not start with "1." and stays as it is.
        val detectedVersionName = packageInfo?.versionName.orEmpty()
        // The "real" package ships 1.x builds that are reported as 3.x.
        val versionName =
            if (
                appContext.packageName == LINKY_REAL_PACKAGE &&
                detectedVersionName.startsWith("1.")
            ) {
                "3${detectedVersionName.drop(1)}"
            } else {
                detectedVersionName
            }
        val appName = preferences.getString(KEY_APP_NAME, null)?.takeIf(String::isNotBlank)
            ?: defaultAppName()
        val appLanguage =
            preferences
                .getString(KEY_APP_LANGUAGE, null)
                ?.takeIf(String::isNotBlank)
                ?: Locale.getDefault().toLanguageTag()
        val deviceId = preferences.getString(KEY_DEVICE_ID, "").orEmpty()
        val installMark = preferences.getString(KEY_INSTALL_MARK, "").orEmpty()
        val identity = currentIdentity()
        // This is read after currentIdentity, which may just have migrated and set the flag, so
        // "fallback" appears only if the flag is still unset here.
        val synced = preferences.getBoolean(KEY_SYNCED, false)
        val source =
            preferences
                .getString(KEY_SOURCE, null)
                ?.takeIf(String::isNotBlank)
                ?: if (synced) SOURCE_UNKNOWN_SYNCED else SOURCE_FALLBACK
        // A stored endpoint that fails isHttpEndpoint is replaced by PRODUCTION_ENDPOINT as read
        // at this call. The version code uses longVersionCode on API 28 and later, and versionCode
        // below that. The user agent default repeats the appName, appVersion, deviceId and
        // appLanguage fallbacks, so it agrees with those fields.
        return NativePushAnalyticsContext(
            endpoint =
                preferences
                    .getString(KEY_ENDPOINT, null)
                    ?.takeIf { isHttpEndpoint(it) }
                    ?: PRODUCTION_ENDPOINT,
            appName = appName,
            appLanguage = appLanguage,
            deviceId = deviceId,
            installMark = installMark,
            appVersion =
                preferences
                    .getString(KEY_APP_VERSION, null)
                    ?.takeIf(String::isNotBlank)
                    ?: versionName,
            appVersionCode =
                preferences
                    .getString(KEY_APP_VERSION_CODE, null)
                    ?.takeIf(String::isNotBlank)
                    ?: packageInfo
                        ?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.P }
                        ?.longVersionCode
                        ?.toString()
                        ?: packageInfo
                            ?.versionCode
                            ?.toString()
                            .orEmpty(),
            userAgent =
                preferences
                    .getString(KEY_USER_AGENT, null)
                    ?.takeIf(String::isNotBlank)
                    ?: defaultUserAgent(
                        appName =
                            preferences
                                .getString(KEY_APP_NAME, null)
                                ?.takeIf(String::isNotBlank)
                                ?: defaultAppName(),
                        appVersion =
                            preferences
                                .getString(KEY_APP_VERSION, null)
                                ?.takeIf(String::isNotBlank)
                                ?: versionName,
                        deviceId = preferences.getString(KEY_DEVICE_ID, "").orEmpty(),
                        appLanguage =
                            preferences
                                .getString(KEY_APP_LANGUAGE, null)
                                ?.takeIf(String::isNotBlank)
                                ?: Locale.getDefault().toLanguageTag(),
                    ),
            appsFlyerId = preferences.getString(KEY_APPSFLYER_ID, "").orEmpty(),
            firebaseId = preferences.getString(KEY_FIREBASE_ID, "").orEmpty(),
            identity = identity,
            source = source,
        )
    }

    /**
     * Also triggers the legacy migration, so identity can be read before load or sync; absent
     * values give uid 0, sid 0 and isGuest false.
     */
    fun currentIdentity(): NativePushAnalyticsIdentity {
        if (!preferences.getBoolean(KEY_SYNCED, false)) {
            migrateLegacyFlutterPreferences()
        }
        return NativePushAnalyticsIdentity(
            uid = preferences.getLong(KEY_UID, 0L),
            sid = preferences.getLong(KEY_SID, 0L),
            isGuest = preferences.getBoolean(KEY_IS_GUEST, false),
        )
    }

    /**
     * Callers test the flag without the lock, so two threads can both see it unset; the second
     * check inside the lock lets only the first one migrate. The lock sits in the companion object
     * and is shared by every instance. Only language, device id, install mark and identity come
     * from the legacy file; appVersion, appVersionCode, userAgent and the other ids stay unset and
     * fall back in load.
     */
    private fun migrateLegacyFlutterPreferences() {
        synchronized(MIGRATION_LOCK) {
            if (preferences.getBoolean(KEY_SYNCED, false)) return
            // Legacy keys carry the "flutter." prefix used by Flutter's shared preferences plugin;
            // longValue and booleanValue tolerate values stored under another type.
            val legacy = appContext.getSharedPreferences(LEGACY_PREFERENCES_NAME, Context.MODE_PRIVATE)
            preferences
                .edit()
                .putBoolean(KEY_SYNCED, true)
                .putString(KEY_SOURCE, SOURCE_LEGACY_MIGRATION)
                .putString(KEY_ENDPOINT, PRODUCTION_ENDPOINT)
                .putString(KEY_APP_NAME, defaultAppName())
                .putString(KEY_APP_LANGUAGE, legacy.getString("flutter.locale", null) ?: Locale.getDefault().toLanguageTag())
                .putString(KEY_DEVICE_ID, legacy.getString("flutter.key_device_id", "").orEmpty())
                .putString(KEY_INSTALL_MARK, legacy.getString("flutter.key_install_mark", "").orEmpty())
                .putLong(KEY_UID, legacy.longValue("flutter.key_my_user_id"))
                .putLong(KEY_SID, legacy.longValue("flutter.key_clone_character_sid"))
                .putBoolean(KEY_IS_GUEST, legacy.booleanValue("flutter.key_is_login_guest"))
                .commit()
        }
    }

    private fun defaultAppName(): String {
        return if (appContext.packageName == LINKY_REAL_PACKAGE) {
            "linkyreal"
        } else {
            "linky"
        }
    }

    /**
     * Example: appName "linky", appVersion "3.4.2", release "14", deviceId "abc" and language
     * "en-US" give "linky/3.4.2/android/14/Google Play/abc//en-US". An empty deviceId leaves "///"
     * before the language.
     */
    private fun defaultUserAgent(
        appName: String,
        appVersion: String,
        deviceId: String,
        appLanguage: String,
    ): String {
        val systemVersion = Build.VERSION.RELEASE.orEmpty()
        return "$appName/$appVersion/android/$systemVersion/Google Play/$deviceId//$appLanguage"
    }

    companion object {
        /**
         * Renaming this file leaves the existing snapshot behind, and the legacy migration would
         * run again.
         */
        const val PREFERENCES_NAME = "native_push_analytics_context_v1"
        private const val LEGACY_PREFERENCES_NAME = "FlutterSharedPreferences"
        // The system property ichat.analytics.endpoint points runs and tests at a server on this machine.
        val PRODUCTION_ENDPOINT: String
            get() = System.getProperty("ichat.analytics.endpoint") ?: "https://api-track.analytics.example/api/track"
        private const val LINKY_REAL_PACKAGE = "com.real.unshow.linky"
        private const val SOURCE_FLUTTER_SYNC = "flutter_sync"
        private const val SOURCE_LEGACY_MIGRATION = "legacy_migration"
        private const val SOURCE_FALLBACK = "fallback"
        private const val SOURCE_UNKNOWN_SYNCED = "unknown_synced"
        private val MIGRATION_LOCK = Any()
        /**
         * Marks that a snapshot exists; once it is true, readers skip the migration.
         */
        private const val KEY_SYNCED = "synced"
        const val KEY_ENDPOINT = "endpoint"
        const val KEY_APP_NAME = "appName"
        const val KEY_APP_LANGUAGE = "appLanguage"
        const val KEY_DEVICE_ID = "deviceId"
        const val KEY_INSTALL_MARK = "installMark"
        const val KEY_APP_VERSION = "appVersion"
        const val KEY_APP_VERSION_CODE = "appVersionCode"
        const val KEY_USER_AGENT = "userAgent"
        const val KEY_APPSFLYER_ID = "appsflyerId"
        const val KEY_FIREBASE_ID = "firebaseId"
        const val KEY_UID = "uid"
        const val KEY_SID = "sid"
        const val KEY_IS_GUEST = "isGuest"
        private const val KEY_SOURCE = "source"

        private fun isHttpEndpoint(value: String): Boolean {
            val uri = runCatching { URI(value) }.getOrNull()
            return uri != null && (uri.scheme == "https" || uri.scheme == "http") && !uri.host.isNullOrBlank()
        }
    }
}
