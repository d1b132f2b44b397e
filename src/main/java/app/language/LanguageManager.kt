/*
 * Stores the chosen language code in default shared preferences and applies it to a Context's
 * configuration. getSavedLanguage picks the code, wrapContext applies it without saving it, and
 * setLanguage saves it and then applies it. Both return the context that callers should use
 * afterwards.
 */
package app.language

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import androidx.preference.PreferenceManager
import java.util.Locale

object LanguageManager {
    private const val languageKey = "language_key"

    fun getSavedLanguage(mContext: Context): String {
        val pref = PreferenceManager.getDefaultSharedPreferences(mContext)
        val savedLanguage = pref.getString(languageKey, "")
        // After updateLocale has run once, this returns the last applied language rather than the
        // device's original one.
        val defaultLanguage = Locale.getDefault().language //getting system language
        // Example: a device set to "fr" with nothing saved gives "en", and a device set to "zh"
        // with nothing saved gives "zh". A stored value is returned in both branches.
        return if (SupportedLocales.isSupported(defaultLanguage)) {
            if (savedLanguage!!.isEmpty())
                pref.getString(languageKey, defaultLanguage).toString()
            else
                pref.getString(languageKey, savedLanguage).toString()
        } else {
            pref.getString(languageKey, "en").toString()
        }
    }

    fun saveLanguage(context: Context, language: String) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        pref.edit().putString(languageKey, language).apply()
    }

    fun wrapContext(mContext: Context): Context {
        val lang = getSavedLanguage(mContext)
        return updateLocale(mContext, lang)

    }

    fun setLanguage(mContext: Context, language: String): Context {
        saveLanguage(mContext, language)
        return updateLocale(mContext, language)

    }

    // API 25+ gets a configuration context, older versions update the resources' configuration
    private fun updateLocale(context: Context, language: String): Context {
        // Also replaces the process-wide default locale, not just this context's locale.
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = context.resources
        val configuration = resources.configuration
        // Copies the configuration so the API 25+ branch leaves the original resources unchanged.
        val result = Configuration(configuration)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            result.setLocale(locale)
            context.createConfigurationContext(result)
        } else {
            result.locale = locale
            resources.updateConfiguration(result, resources.displayMetrics)
            context
        }
    }
}
