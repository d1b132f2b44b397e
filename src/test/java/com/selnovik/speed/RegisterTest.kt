/*
 * Fills RegisterActivity's email, password and confirm fields, taps loginButton, and reads the
 * server's reply from the ConfirmDialog's tv_msg. One test starts with no saved addresses, so the
 * root lookup runs first. Another queues slow or failing root replies. The third presets the
 * addresses to check the local input rules and a refused second registration.
 */
package com.selnovik.speed

import android.widget.EditText
import android.widget.TextView
import com.selnovik.speed.loading.ConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** RegisterActivity registers the account on the server and shows its answer. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    /**
     * Each call overwrites all three fields before tapping, so one activity can be reused for
     * several attempts.
     */
    private fun RegisterActivity.fill(email: String, pw: String, confirm: String) {
        findViewById<EditText>(R.id.et_email).setText(email)
        findViewById<EditText>(R.id.et_password).setText(pw)
        findViewById<EditText>(R.id.confirmPassword).setText(confirm)
        findViewById<TextView>(R.id.loginButton).performClick()
    }

    /** The server's answer, as the ConfirmDialog shows it. */
    private fun answer(): String {
        waitFor("the ConfirmDialog") { ShadowDialog.getLatestDialog() is ConfirmDialog }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_msg).text.toString()
    }

    @Test
    fun registerCreatesAccountAndShowsServerMessage() {
        val server = Stand.prepare() // no saved addresses: RootLoginApi asks the root server first
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.fill("reg5@example.com", "pw5", "pw5")
        assertEquals("Account reg5@example.com registered.\nYou can log in now.", answer())
        // addAccount returns false for a known email, which proves the registration reached the
        // server.
        assertFalse("the account exists", server.addAccount("reg5@example.com", "other"))
        // The root lookup stored the API address, with a trailing slash, in the website
        // preference.
        assertEquals("asked the root server", server.apiUrl + "/",
            Stand.app().getSharedPreferences("user", 0).getString("website", ""))
    }

    @Test
    fun rootAnswerThatComesLateOrBeforeAnotherRootsErrorStillRegisters() {
        val server = Stand.prepare()
        // Each pair is an HTTP status and a delay in milliseconds for a root reply: three 200s
        // each 2500 ms late, then a quick 200 followed by two 500s after 150 ms.
        for ((email, replies) in listOf("slow5@example.com" to List(3) { 200 to 2500L },
                "mixed5@example.com" to listOf(200 to 0L, 500 to 150L, 500 to 150L))) {
            // Queued on the shared server before the activity is built, so the lookup this
            // registration makes meets them.
            server.rootReplies.addAll(replies)
            Robolectric.buildActivity(RegisterActivity::class.java).setup().get().fill(email, "pw", "pw")
            assertEquals("Account $email registered.\nYou can log in now.", answer())
        }
    }

    @Test
    fun checksSendNothingAndSecondRegistrationIsRefused() {
        val server = Stand.prepare()
        Stand.app().getSharedPreferences("user", 0).edit().putString("website", server.apiUrl + "/")
            .putString("api_website", server.apiUrl).commit()
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        // Each case pairs inputs with the toast they give: a single space as email, an empty
        // password, and a confirm that differs.
        for ((fields, toast) in listOf(
            listOf(" ", "pw", "pw") to "邮箱不能为空",
            listOf("twice5@example.com", "", "") to "密码不能为空",
            listOf("twice5@example.com", "pw", "pw2") to "两次输入的密码不一致")) {
            activity.fill(fields[0], fields[1], fields[2])
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        // Zero loading dialogs on this screen shows that none of the three failed checks sent a
        // request.
        assertEquals("no request, no loading dialog", 0, loadings(RegisterActivity::class.java))

        server.addAccount("twice5@example.com", "pw")
        activity.fill("twice5@example.com", "pw", "pw")
        assertEquals("The email twice5@example.com is already registered.\nPlease log in or use another email.", answer())
    }
}
