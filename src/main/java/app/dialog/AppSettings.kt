/*
 * Stores and reads the language, route mode and node list as strings in the default shared
 * preferences, each under its own fixed key. A key that was never written reads back as an empty
 * string. Reading the mode also passes the stored value to HandlerDB.handlerRouteDB.
 */
package app.dialog

import android.content.Context

import androidx.preference.PreferenceManager

import com.github.shadowsocks.mRouteDB.HandlerDB

object AppSettings {

    fun getLanguage(mContext: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("ChangLang", "").toString()
    }

    fun getMode(mContext: Context): String {
        val handlerDB =  HandlerDB(mContext)
        val curMode = PreferenceManager.getDefaultSharedPreferences(mContext).getString("curMode", "").toString()
        // Every mode read runs handlerRouteDB, even when the stored mode is empty, so a caller
        // that reads the mode several times runs it several times.
        handlerDB.handlerRouteDB(curMode)
        return curMode
    }

    fun setLanguage(mContext: Context, localeMode: String) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("ChangLang", localeMode).apply()
    }

    fun setMode(mContext: Context, localeMode: String) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("curMode", localeMode).apply()
    }

    fun getNodeList(mContext: Context): String {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("nodeList", "").toString()
    }

    fun setNodeList(mContext: Context, value: String) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("nodeList", value).apply()
    }

}
