/*
 * Drives the profile's feedback dialog and the help menu against the Stand server. Blank text is
 * refused with a toast and keeps the dialog open. Real text reaches the server's feedback list
 * under the logged-in uid and closes the dialog. Help's buttons open FindPasswd and the feedback
 * dialog.
 */
package com.selnovik.speed

import android.widget.EditText
import androidx.appcompat.widget.ActionMenuView
import android.widget.TextView
import com.selnovik.speed.loading.feedBack_dialog
import com.selnovik.speed.loading.help_dialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Feedback from the profile, and help_dialog. */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own Stand.prepare.
     */
    private val server = Stand.prepare()
    private val app = Stand.app()
    private val user = app.getSharedPreferences("user", 0)

    /**
     * Runs Stand.finish after each test, whether it passes or fails.
     */
    @After
    fun endTimers() = Stand.finish()

    @Test
    fun profileFeedbackIsSentAndBlankTextStaysOpen() {
        val started = Stand.logIn("feedback@example.com").second.intent
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        shadowOf(main).clickMenuItem(R.id.menu_my)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.feedback).performClick()
        val dialog = ShadowDialog.getLatestDialog() as feedBack_dialog
        val box = dialog.findViewById<EditText>(R.id.editbox)
        val submit = dialog.findViewById<TextView>(R.id.btn_submit)

        // Whitespace-only text is refused like empty text.
        box.setText("   ")
        submit.performClick()
        assertEquals("输入内容为空，请重新输入！", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        box.setText("Slow in Japan")
        submit.performClick()
        // Sending is asynchronous, so the test waits for the success toast before reading the
        // server.
        waitFor("the feedback toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.feedback_successfully) }
        assertEquals("[Feedback(uid=${user.getString("uid", "")}, message=Slow in Japan)]",
            server.feedback.filter { it.uid == user.getString("uid", "") }.toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun helpMenuOpensFindPasswdAndFeedback() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Stand.logIn("help@example.com").second.intent).setup().get()
        // The help item lives in the toolbar's ActionMenuView, so it is triggered through that
        // view's menu.
        main.findViewById<ActionMenuView>(R.id.toolbar_actionmenuview).menu.performIdentifierAction(R.id.menu_help, 0)
        val help = ShadowDialog.getShownDialogs().last { it is help_dialog }
        help.findViewById<TextView>(R.id.btn_ok).performClick()
        val page = shadowOf(main).nextStartedActivity
        assertEquals(FindPasswd::class.java.name, page.component!!.className)
        // The page is the saved website itself, with no findPwd.html path added.
        assertEquals(server.apiUrl + "/", page.getStringExtra("webSite"))
        help.findViewById<TextView>(R.id.feedback).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is feedBack_dialog)
    }
}
