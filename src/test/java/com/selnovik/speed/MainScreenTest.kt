/*
 * Drives MainActivity under Robolectric against the shared ApiServer from Stand. openMain logs a
 * new account in over HTTP, starts the screen with the extras the login passes, and waits for the
 * timer's refresh. Every test therefore begins with stored nodes and prices and no loading dialog.
 * Tests then check the app database through rows(), the user and default preferences, Core's
 * profile and state, and the sh.conf file that connecting writes. Stand.finish in the After hook
 * stops each screen's timer and waits out its HTTP calls before the next test.
 */
package com.selnovik.speed

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.children
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.account.RequestFactory
import app.proxy.node.NodeManager
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.selnovik.speed.loading.Logging
import com.selnovik.speed.paymentwall.PayGoodsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The main screen, picking a node and a route mode, connecting. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = Stand.app()
    private val user get() = app.getSharedPreferences("user", 0)
    /**
     * The node config the app writes when it connects and deletes when it disconnects, as the
     * connect test checks.
     */
    private val conf get() = File(app.noBackupFilesDir, "sh.conf")

    @After
    fun endTimers() = Stand.finish()

    private lateinit var screen: ActivityController<MainActivity>

    /** Logs a new account in on the stand-in, opens MainActivity as the login does, and lets the timer's refresh finish. */
    private fun openMain(level: Int = 0, cachedList: Boolean = false): MainActivity {
        val server = Stand.prepare()
        server.versionCode = 522 // no update dialog over the screen
        // The server lives for the whole run and keeps its accounts, so nanoTime makes each email
        // new; addAccount refuses an address it already holds.
        val email = "main${System.nanoTime()}@example.com"
        server.addAccount(email, "pw")
        server.setLevel(email, level, "2031-01-01")
        // Any non-empty saved list will do; the refresh still fetches and leaves this key as an
        // empty string.
        if (cachedList) PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nodeList", "cached").commit()
        // Logs in directly rather than through the Login screen; the reply's data object carries
        // the uid and token the screen needs, and use closes the response once the body is read.
        val data = RequestFactory().postRequest(mapOf("email" to email, "password" to "pw"), server.apiUrl + "/Api/Auth/login")
            .execute().use { JSONObject(it.body!!.string()).getJSONObject("data") }
        val intent = Intent(app, MainActivity::class.java).putExtra("uid", data.getString("uid")).putExtra("user", email)
            .putExtra("token", data.getString("token")).putExtra("list_url", server.apiUrl)
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val main = screen.get()
        // Done when goods has rows, httpsConf holds the four nodes the server sends, and no
        // Logging dialog is still showing.
        waitFor("the timer's refresh") {
            rows("select id from goods").isNotEmpty() && rows("select id from httpsConf").size == 4 &&
                ShadowDialog.getShownDialogs().none { it is Logging && it.isShowing }
        }
        return main
    }

    private fun openNodes(main: MainActivity): RecyclerView {
        main.findViewById<View>(R.id.route_nodes).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // a late loading dialog from the timer may be shown after it, so find the list itself
        return ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<RecyclerView>(R.id.recyclerView_list) }.last()
    }

    /**
     * Finds the attached row whose textView6 holds name; first throws if none matches, which fails
     * the test.
     */
    private fun RecyclerView.row(name: String) = children.first { it.findViewById<TextView>(R.id.textView6).text == name }
    private fun View.badge() = findViewById<TextView>(R.id.textView5).text.toString()
    private fun text(main: Activity, id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun mainScreenFetchesNodesUserInfoAndShop() {
        val main = openMain(level = 1)
        // Columns are host, port, method, password, pluginOPTS and vip_user; a free node gets
        // vip_user 0.
        assertEquals("127.0.0.1|8443|aes-256-gcm|us-secret|host=us.node.test;tls|0",
            rows("select host, port, method, password, pluginOPTS, vip_user from httpsConf where name = 'United States'").single())
        // The VIP node gets vip_user 1 because this account is level 1; a level-0 account stores
        // the Germany VIP node locked instead.
        assertEquals("127.0.0.1|8445|1", rows("select host, port, vip_user from httpsConf where name = 'Singapore VIP'").single())
        assertEquals(main.intent.getStringExtra("user") + "|1|2031-01-01", rows("select email, vip, expiration from ApiConf").single())
        assertEquals(main.intent.getStringExtra("user"), user.getString("username", ""))
        assertEquals("2031-01-01", user.getString("expiration", ""))
        // One goods row, in which each of month, quarter and year holds a price and a number
        // joined by '='.
        assertEquals("9.99=101|24.99=102|79.99=103", rows("select month, quarter, year from goods").single())

        // a node-list reply other than 200: the loading view goes and the failure is shown
        NodeManager().fetchNodes(main.intent.getStringExtra("uid")!!, main.intent.getStringExtra("token")!!, Stand.server.apiUrl + "/none", main)
        waitFor("the failure") {
            ShadowToast.getTextOfLatestToast() == main.getString(R.string.get_node_list_failed) &&
                ShadowDialog.getShownDialogs().none { it is Logging && it.isShowing }
        }
    }

    @Test
    fun timerRefreshesNodesWhenTheListWasCachedAndEndsWithTheScreen() {
        val main = openMain(cachedList = true)
        assertEquals("1.1.1.1|44|0", rows("select host, port, vip_user from httpsConf where name = 'Germany VIP'").single())
        // The default x would show if the key were gone; the refresh leaves it as an empty string
        // instead.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("nodeList", "x"))
        screen.pause().stop().destroy()
        Stand.assertCancelled(Stand.timer(main))
    }

    @Test
    fun pickFreeNodeAndLockedVipNode() {
        val main = openMain()
        val japan = openNodes(main).row("Japan")
        assertEquals("Free", japan.badge())
        japan.performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Japan(Free)", user.getString("selectNode", ""))
        assertEquals("Japan(Free)", text(main, R.id.route_nodes))
        assertEquals("Japan(Free)", Core.profileName)

        val locked = openNodes(main).row("Singapore VIP")
        assertEquals("VIP", locked.badge())
        locked.performClick()
        assertEquals(PayGoodsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("Japan(Free)", user.getString("selectNode", ""))
    }

    @Test
    fun pickGlobalRouteMode() {
        val main = openMain()
        main.findViewById<View>(R.id.route_select).performClick()
        // Picks the mode dialog by its mode_vpn button, since loading dialogs from the timer may
        // be shown after it.
        val dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.mode_vpn) != null }
        dialog.findViewById<RadioButton>(R.id.mode_vpn).performClick()
        dialog.findViewById<View>(R.id.mode_confirm).performClick()
        assertEquals("Global", PreferenceManager.getDefaultSharedPreferences(app).getString("curMode", ""))
        assertEquals(listOf("Global"), rows("select route from route"))
        assertEquals("Global", text(main, R.id.route_select))
    }

    /** Taps [id] as a finger does: a disabled view takes the touch and does nothing. */
    private fun tap(main: Activity, id: Int) {
        val view = main.findViewById<View>(id)
        // A down then an up at (1, 1) with zero times, so the view's own enabled state and click
        // handling decide what happens, unlike performClick.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun connectWithTheDefaultNodeWritesConfAndDisconnectDeletesIt() {
        val main = openMain()
        assertEquals(main.getString(R.string.tv_title), user.getString("selectNode", ""))
        // The first tap asks for VPN permission, so a screen is started for a result, which the
        // next line answers.
        tap(main, R.id.ConnButton)
        // the VPN permission screen: the user allows it
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        // Connected alone is not enough: the wait also needs the upload speed, which shows as a
        // rate ending in /s.
        waitFor("connected") { text(main, R.id.statusText) == "Connected" && text(main, R.id.up_speed).endsWith("/s") }
        assertEquals(View.GONE, main.findViewById<View>(R.id.progress_bar).visibility)
        assertTrue(text(main, R.id.down_speed).endsWith("/s"))
        val json = JSONObject(conf.readText())
        assertEquals("127.0.0.1|8443|aes-256-gcm|us-secret", listOf("server", "server_port", "method", "password").joinToString("|") { json.getString(it) })

        tap(main, R.id.ConnButton)
        waitFor("stopped") { text(main, R.id.statusText) == "Not connected" }
        assertFalse(conf.exists())
    }

    @Test
    fun newPickWhileConnectedReappliesTheNodeAndReloads() {
        // Set before the screen opens, so it starts with this node already selected.
        user.edit().putString("selectNode", "United States(Free)").commit()
        val main = openMain(level = 1)
        // Starts the engine directly, with no permission screen in between.
        Core.startService()
        waitFor("connected") { text(main, R.id.statusText) == "Connected" }
        val states = ArrayList<BaseService.State>()
        // Records every state the engine reports from here on, so a reload shows up as a Stopped
        // among them.
        Core.register(object : ShadowsocksConnection.Callback {
            override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) { states.add(state) }
            override fun onServiceConnected(service: IShadowsocksService) {}
        })
        // Each triple is node, expected server_port and whether a Stopped is seen: Japan gives
        // 8444 with a reload, Singapore VIP gives 8445 with a reload, and Singapore VIP again
        // leaves the file as {} (port 0) with no reload.
        for ((name, port, reloads) in listOf(Triple("Japan", 8444, true), Triple("Singapore VIP", 8445, true), Triple("Singapore VIP", 0, false))) {
            // Resets the file and the recorded states so each pass sees only what its own pick
            // did; optInt reads a missing server_port as 0.
            conf.writeText("{}")
            states.clear()
            val row = openNodes(main).row(name)
            if (name == "Singapore VIP") assertEquals("VIP", row.badge())
            row.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(name, port, JSONObject(conf.readText()).optInt("server_port"))
            assertEquals(name, reloads, BaseService.State.Stopped in states)
            assertEquals("Connected", text(main, R.id.statusText))
        }
        assertEquals("Singapore VIP(VIP)", user.getString("selectNode", ""))
        assertEquals("Singapore VIP(VIP)", text(main, R.id.route_nodes))
    }
}
