/*
 * Lists the language codes the app accepts, for LanguageManager to check the device language
 * against.
 */
package app.language

import java.util.Locale

object SupportedLocales {
    val locales = LocaleMap()

    init {
        locales["en"] = Locale.ENGLISH
        locales["zh"] = Locale.SIMPLIFIED_CHINESE
    }

    class LocaleMap() : HashMap<String, Locale>(7)

    /**
     * Matches exact keys only, so "en" passes but "EN" fails.
     */
    fun isSupported(language: String): Boolean {
        return locales.containsKey(language)
    }
}
