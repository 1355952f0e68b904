/*
 * Builds the localized new-messages notification text for a conversation. The app language stored
 * in the analytics context selects a supported tag, and the string resource is resolved through a
 * context created for that locale. Then {count} is filled in. If the template is missing or lacks
 * the placeholder, English is used, and if that also fails an IllegalArgumentException is thrown.
 */
package com.lanvatec.milelin.ichat.push

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Provides localized user-visible native-push copy from generated Android
 * resources.
 */
internal class NativePushStrings(context: Context) {
    private val appContext = context.applicationContext

    fun conversationNewMessages(count: Int): String {
        val language = NativePushAnalyticsContextStore(appContext).load().appLanguage
        val template =
            localizedTemplate(language)
                ?: localizedTemplate(FALLBACK_LANGUAGE)
                ?: throw IllegalArgumentException(
                    "Generated Android Push string $RESOURCE_NAME is missing",
                )
        // Counts below 1 are shown as 1, so 0 or -3 both become "1". Every occurrence of the
        // placeholder is replaced.
        return template.replace(COUNT_PLACEHOLDER, count.coerceAtLeast(1).toString())
    }

    private fun localizedTemplate(language: String): String? {
        val languageTag = supportedLanguageTag(language)
        val configuration = Configuration(appContext.resources.configuration)
        configuration.setLocale(Locale.forLanguageTag(languageTag))
        // A copied configuration with the locale swapped gives resources for that language without
        // altering the app's own configuration.
        val localized = appContext.createConfigurationContext(configuration)
        val identifier =
            localized.resources.getIdentifier(
                RESOURCE_NAME,
                "string",
                appContext.packageName,
            )
        // getIdentifier returns 0 when the package has no string resource with this name.
        if (identifier == 0) return null
        val value = localized.getString(identifier)
        // A translation lacking {count} is rejected, so the caller moves on to the English
        // fallback.
        return value.takeIf { it.contains(COUNT_PLACEHOLDER) }
    }

    companion object {
        const val RESOURCE_NAME = "push_conversation_new_messages"
        const val COUNT_PLACEHOLDER = "{count}"
        private const val FALLBACK_LANGUAGE = "en"

        /**
         * Maps a raw locale identifier to a supported language tag; anything
         * not recognized falls back to English.
         */
        fun supportedLanguageTag(raw: String): String {
            // Underscores become hyphens and case is folded, so "zh_TW" and "ZH-tw" both normalize
            // to "zh-tw" and map to "zh-TW".
            val normalized = raw.trim().replace('_', '-').lowercase(Locale.ROOT)
            return when {
                // Bare "zh" counts as simplified Chinese. The other checks are plain prefix
                // matches taken in order, so "italian" also maps to "it".
                normalized == "zh" ||
                    normalized.startsWith("zh-cn") ||
                    normalized.startsWith("zh-hans") -> "zh-CN"
                normalized.startsWith("zh-tw") ||
                    normalized.startsWith("zh-hk") ||
                    normalized.startsWith("zh-mo") ||
                    normalized.startsWith("zh-hant") -> "zh-TW"
                normalized.startsWith("id") -> "id"
                normalized.startsWith("ja") -> "ja"
                normalized.startsWith("ar") -> "ar"
                normalized.startsWith("tr") -> "tr"
                normalized.startsWith("de") -> "de"
                normalized.startsWith("fr") -> "fr"
                normalized.startsWith("es") -> "es"
                normalized.startsWith("it") -> "it"
                normalized.startsWith("pt") -> "pt"
                else -> FALLBACK_LANGUAGE
            }
        }
    }
}
