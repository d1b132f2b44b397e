/*
 * Checks that choosing the second entry in the profile's language list saves "zh", recreates
 * MainActivity in Chinese, and makes a later Login screen Chinese too. It also checks that
 * LanguageManager prefers a saved language, then a supported system language, then English. The
 * default Locale is set back to English after each test, because the tests change it.
 */
package com.selnovik.speed

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.account.AccountManager
import app.dialog.AppSettings
import app.language.LanguageManager
import com.selnovik.speed.loading.Logging
import com.selnovik.speed.login.Login
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/** English/中文 from the profile, and which language LanguageManager picks. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @After
    fun resetLocale() {
        Locale.setDefault(Locale.ENGLISH)
        Stand.finish()
    }

    @Test
    fun pickingChineseInProfileRecreatesScreensInChinese() {
        val server = Stand.prepare()
        val app = Stand.app()
        server.addAccount("language@example.com", "pw13")
        // The logout flag keeps Login from signing in by itself, so the test logs in explicitly.
        app.getSharedPreferences("logout", 0).edit().putString("logout", "logout").commit()
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // Passes apiUrl as the API address and null as the website.
        AccountManager().login("language@example.com", "pw13", server.apiUrl, null, Logging(login), login)
        waitFor("the login") { shadowOf(login).peekNextStartedActivity() != null }
        // MainActivity is built from the intent Login started, so it carries the session extras.
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup()
        val main = controller.get()

        shadowOf(main).clickMenuItem(R.id.menu_my)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.language).performClick()
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 1 in the chooser is the Chinese entry.
        chooser.listView.performItemClick(null, 1, 1)
        // Recreation replaces the controller's activity, so the wait ends once get() returns a new
        // instance.
        waitFor("the recreated screen") { controller.get() !== main }

        assertEquals("zh", PreferenceManager.getDefaultSharedPreferences(app).getString("language_key", ""))
        assertEquals("zh", AppSettings.getLanguage(app))
        val recreated = controller.get()
        assertNotSame(main, recreated)
        assertEquals("智能分流", recreated.findViewById<TextView>(R.id.route_select).text.toString())
        assertEquals("未连接", recreated.findViewById<TextView>(R.id.statusText).text.toString())
        // Set again so the new Login shows its screen instead of logging in.
        app.getSharedPreferences("logout", 0).edit().putString("logout", "logout").commit()
        val again = Robolectric.buildActivity(Login::class.java).setup().get()
        assertEquals("登录", again.findViewById<TextView>(R.id.bt_log).text.toString())
    }

    @Test
    fun savedLanguageWinsElseSupportedSystemLanguageElseEnglish() {
        val app = Stand.app()
        // With no language saved, a supported system locale (Chinese) is used, while an
        // unsupported one (French) falls back to en.
        Locale.setDefault(Locale.CHINESE)
        assertEquals("zh", LanguageManager.getSavedLanguage(app))
        Locale.setDefault(Locale.FRENCH)
        assertEquals("en", LanguageManager.getSavedLanguage(app))
        LanguageManager.saveLanguage(app, "zh")
        assertEquals("zh", LanguageManager.getSavedLanguage(app))
        // Once zh is saved, it stays even when the system locale is English.
        Locale.setDefault(Locale.ENGLISH)
        assertEquals("zh", LanguageManager.getSavedLanguage(app))
    }
}
