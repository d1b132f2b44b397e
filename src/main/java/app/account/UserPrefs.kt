/*
 * Reads and writes string entries in the private "user" shared preferences, the same store
 * RequestFactory consults for root_url. A missing key reads back as an empty string.
 */
package app.account

import android.content.Context

class UserPrefs {

    fun getString(context: Context, name: String): String = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString(name, "").toString()

    fun saveUserInfo(context: Context, userId: String, website: String, apiWebsite: String) {
        val editor = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
        editor.putString("website", website)
        editor.putString("api_website", apiWebsite)
        // An empty userId leaves any saved username in place, while website and api_website are
        // always overwritten; apply writes asynchronously.
        if (userId != "") {
            editor.putString("username", userId)
        }
        editor.apply()
    }
}
