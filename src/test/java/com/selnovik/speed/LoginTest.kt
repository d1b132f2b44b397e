/*
 * Exercises the login screen against the Stand server. A good login starts MainActivity with the
 * session extras and stores uid, token, the ApiConf row and the ft.xml credentials. An empty field
 * sends nothing, and a wrong password is refused. A launch logs in by itself only when it does not
 * find the logout flag. The eye toggles password masking, Back asks before finishing, and
 * forgotten password opens FindPasswd.
 */
package com.selnovik.speed

import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.account.XmlStorage
import app.database.DatabaseManager
import com.selnovik.speed.login.Login
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The login screen. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = Stand.app()
    /**
     * The "user" preferences, where the root addresses and the session's uid and token are kept.
     */
    private val user = app.getSharedPreferences("user", 0)

    /** Prepares the stand-in, saves the root addresses (so RootLoginApi posts at once) and opens Login. */
    private fun open(): Login {
        val server = Stand.prepare()
        // website ends with "/" so the find-password page becomes apiUrl + "/findPwd.html".
        user.edit().putString("website", server.apiUrl + "/")
            .putString("api_website", server.apiUrl).commit()
        return Robolectric.buildActivity(Login::class.java).setup().get()
    }

    /**
     * Fills both fields and presses the login button, as a user would.
     */
    private fun Login.type(email: String, pw: String) {
        findViewById<EditText>(R.id.et_username).setText(email)
        findViewById<EditText>(R.id.et_password).setText(pw)
        findViewById<TextView>(R.id.bt_log).performClick()
    }

    /**
     * Waits until the screen starts an activity and returns that intent. nextStartedActivity also
     * takes it off Robolectric's queue.
     */
    private fun started(login: Login): Intent? {
        var next: Intent? = null
        waitFor("an activity to start") { next = shadowOf(login).nextStartedActivity; next != null }
        return next
    }

    @Test
    fun logInStoresSessionAndOpensMain() {
        val login = open()
        val server = Stand.server
        assertTrue(server.addAccount("login2@example.com", "pw2"))
        login.type("login2@example.com", "pw2")

        val main = started(login)!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        val uid = main.getStringExtra("uid")!!
        val token = main.getStringExtra("token")!!
        assertEquals("login2@example.com", main.getStringExtra("user"))
        assertEquals(server.apiUrl, main.getStringExtra("list_url"))
        // The uid and token in the intent match those saved in preferences and in the ApiConf row.
        assertEquals(uid, user.getString("uid", ""))
        assertEquals(token, user.getString("token", ""))
        val row = DatabaseManager.obtain(app).queryApiConfig("select * from ApiConf", null)
        assertEquals(listOf(uid, token, "login2@example.com", server.apiUrl),
            listOf(row["uuid"], row["token"], row["email"], row["api_website"]))
        // The credentials reach ft.xml after the activity starts, so the test waits for the file
        // before reading it back.
        waitFor("ft.xml") { File(app.filesDir, "ft.xml").exists() }
        val u = EditText(app)
        val p = EditText(app)
        XmlStorage.loadCredentials(app, u, p)
        assertEquals("login2@example.com:pw2", "${u.text}:${p.text}")
    }

    @Test
    fun emptyFieldSendsNothingAndWrongPasswordIsRefused() {
        val login = open()
        Stand.server.addAccount("wrong2@example.com", "right")
        // An empty password is caught on the screen with a toast, and no loading dialog appears,
        // so no request goes out.
        login.type("wrong2@example.com", "")
        assertEquals(app.getString(R.string.er_password_username_null), ShadowToast.getTextOfLatestToast())
        assertEquals("no request, no loading dialog", 0, loadings(Login::class.java))

        login.type("wrong2@example.com", "wrong")
        // The refusal arrives asynchronously, hence the wait. No activity starts.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.invalid_account_password) }
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun launchLogsInBySelfUnlessLoggedOut() {
        Stand.server.addAccount("auto2@example.com", "pw")
        XmlStorage.saveCredentials(app, "auto2@example.com", "pw")
        app.getSharedPreferences("logout", 0).edit().putString("logout", "logout").commit()
        // With the logout flag set, opening Login only shows the saved credentials.
        open()
        assertEquals("logged out: no login", 0, loadings(Login::class.java))

        // The second launch logs in by itself, so the flag holds back only the launch that finds
        // it.
        val again = Robolectric.buildActivity(Login::class.java).setup().get()
        val main = started(again)!!
        assertEquals("auto2@example.com", main.getStringExtra("user"))
    }

    @Test
    fun eyesTogglesPasswordAndBackAsksToExit() {
        val login = open()
        val pw = login.findViewById<EditText>(R.id.et_password)
        val eyes = login.findViewById<TextView>(R.id.eyes)
        // Each tap switches the password field between shown and masked text.
        eyes.performClick()
        assertTrue(pw.transformationMethod is HideReturnsTransformationMethod)
        eyes.performClick()
        assertTrue(pw.transformationMethod is PasswordTransformationMethod)

        // Back does not finish at once. It shows a confirm dialog with the exit text and the
        // launcher icon.
        login.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        val message = dialog.findViewById<TextView>(R.id.menu_message_text_view)
        assertEquals(login.getString(R.string.exit_login), message.text.toString())
        assertEquals(R.mipmap.ic_launcher, shadowOf(dialog.findViewById<ImageView>(R.id.menu_title_icon).drawable).createdFromResId)
        // Confirming finishes the screen.
        dialog.findViewById<TextView>(R.id.menu_confirm_text_view).performClick()
        assertTrue(login.isFinishing)
    }

    @Test
    fun forgotPasswordOpensFindPasswd() {
        val login = open()
        login.findViewById<TextView>(R.id.tv_forget_pwd).performClick()
        val page = started(login)!!
        assertEquals(FindPasswd::class.java.name, page.component!!.className)
        // The page address is the saved website followed by findPwd.html.
        assertEquals(Stand.server.apiUrl + "/findPwd.html", page.getStringExtra("webSite"))
    }
}
