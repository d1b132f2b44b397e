/*
 * Opens the profile dialog from MainActivity's menu after a real login through Stand.logIn. For a
 * VIP account the test connects first and checks the dialog's email, version and expiry lines. It
 * then logs out: the engine stops at once, MainActivity finishes with its timer cancelled, and the
 * Login screen, handed the cancelled result, starts no second login. For a free account the VIP
 * line shows the NotVipTip text and opens the shop when clicked.
 */
package com.selnovik.speed

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import app.database.DatabaseManager
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.selnovik.speed.loading.Logging
import com.selnovik.speed.loading.profile_dialog
import com.selnovik.speed.login.Login
import com.selnovik.speed.paymentwall.PayGoodsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/** menu_my → profile_dialog (email, version, VIP state), logout back to Login. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Initialised as each test's instance is made, so Stand.prepare runs before every test.
     */
    private val server = Stand.prepare()
    private val app = Stand.app()

    private fun openProfile(main: MainActivity): profile_dialog {
        shadowOf(main).clickMenuItem(R.id.menu_my)
        return ShadowDialog.getLatestDialog() as profile_dialog
    }

    @After
    fun endTimers() = Stand.finish()

    /**
     * The vip column of ApiConf row 1, which reads "1" once a VIP account's user info has been
     * stored.
     */
    private fun vip() = DatabaseManager.obtain(app).queryApiConfig("select * from ApiConf where id=1", null)["vip"]

    @Test
    fun vipProfileAndLogoutDisconnectsAndSkipsAutoLogin() {
        ShadowVpnService.setPrepareResult(null) // VPN permission already granted
        val (login, started) = Stand.logIn("vip@example.com", 1)
        // Login's request is only recorded, not run, so MainActivity is built from its intent
        // here.
        val main = Robolectric.buildActivity(MainActivity::class.java, started.intent).setup().get()
        waitFor("the user info") { vip() == "1" }
        main.findViewById<TextView>(R.id.ConnButton).performClick()
        waitFor("the connection") { main.findViewById<TextView>(R.id.statusText).text == main.getString(R.string.connected) }

        val profile = openProfile(main)
        fun text(id: Int) = profile.findViewById<TextView>(id).text.toString()
        assertEquals("vip@example.com", text(R.id.show_email))
        assertEquals("Version: 1.0.5", text(R.id.app_version))
        assertEquals("Expires: 2030-12-31", text(R.id.profile_vip))

        profile.findViewById<TextView>(R.id.btn_logout).performClick()
        // No wait is needed: logout leaves the engine Stopped before the click returns.
        assertEquals(BaseService.State.Stopped, Core.state)
        assertTrue(main.isFinishing)
        Stand.assertCancelled(Stand.timer(main))

        // Login.login shows a Logging on the login screen before it logs in.
        assertEquals(1, loadings(Login::class.java))
        // Hands Login the cancelled result of its MainActivity request; the Logging count staying
        // at 1 shows that no further login started.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, loadings(Login::class.java))
    }

    @Test
    fun notVipTipOpensTheShop() {
        val main = Robolectric.buildActivity(MainActivity::class.java, Stand.logIn("free@example.com").second.intent).setup().get()
        val tip = openProfile(main).findViewById<TextView>(R.id.profile_vip)
        assertEquals(main.getString(R.string.NotVipTip), tip.text.toString())
        tip.performClick()
        assertEquals(PayGoodsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
