/*
 * Main screen: it reads the account extras from the launching intent, shows the saved node and
 * routing mode, keeps a connection to the proxy service, and mirrors the service state on the
 * connect button. It also shows live upload and download speeds. Service callbacks
 * (onServiceConnected, stateChanged, onServiceDisconnected) all pass through changeState, which
 * updates the button and the shared state field. A Timer refreshes shop items, user info, config
 * and update status in the background. It relies on uid, token and list_url being set in onCreate
 * before the first timer run, 500 ms later. The connect button stops the service, or asks for VPN
 * permission and then starts it.
 */
package com.selnovik.speed

import android.app.Activity
import android.app.Dialog
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.text.format.Formatter
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceDataStore

import com.selnovik.speed.loading.help_dialog
import com.selnovik.speed.loading.profile_dialog
import com.selnovik.speed.paymentwall.PayGoodsActivity
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.mRouteDB.HandlerDB
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener

import app.proxy.node.ConfigBackend
import app.proxy.node.NodeManager
import app.account.AccountManager
import app.connection.NodeSwitcher
import app.dialog.AppSettings
import app.dialog.ConnectDialog
import app.dialog.NodeDialog
import app.update.UpdateChecker

import java.io.File
import java.util.Timer
import java.util.TimerTask

class MainActivity : BaseActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener, FragmentManager.OnBackStackChangedListener {
    companion object {
        private const val TAG = "SelnoVikMainActivity"
        private const val REQUEST_CONNECT = 1
        /**
         * Lives in the companion object, so it is shared by every instance; changeState calls it
         * after each state update when it is set.
         */
        private var stateListener: ((BaseService.State) -> Unit)? = null
        private var timerRandom = Timer()
    }

    private var mToolbar: Toolbar? = null

    private var progressBar: ProgressBar? = null

    /**
     * Set to this activity in onCreate; the timer task and menu handlers dereference it with !!.
     */
    private var context: Context? = null
    /**
     * Filled from intent extras in onCreate; the timer task and mainListFragmentData use uid,
     * token and list_url with !!, so a missing extra throws when they run.
     */
    private var uid: String? = null
    private var user: String? = null
    private var token: String? = null
    private var list_url: String? = null
    /**
     * Recomputed on every traffic callback; only tx and rx are written to the screen.
     */
    private var tx: String? = null
    private var txTotal: String? = null
    private var rx: String? = null
    private var rxTotal: String? = null

    private var upTv: TextView? = null
    private var dwTv: TextView? = null

    private var route_select: TextView? = null
    private var selectedNode: String? = null

    private var connectDialog: ConnectDialog? = null

    private var actionBar: ActionBar? = null
    /**
     * True when main_list is a LinearLayout, which makes onBackStackChanged require two back-stack
     * entries before showing the up arrow.
     */
    private var isTwoPaneLayout = false

    private val accountManager = AccountManager()
    private val timer = Timer()
    /**
     * Runs on the Timer's own thread rather than the UI thread; it reads configBackend and
     * updateChecker, which are declared at the end of the class.
     */
    private val timerTask = object : TimerTask() {
        override fun run() {
            accountManager.loadShopItems(context!!, uid!!, token!!, list_url!!)
            accountManager.loadUserInfo(uid!!, token!!, list_url!!, context!!)
            configBackend.fetchConfig(uid!!, token!!, list_url!!, context!!)
            updateChecker.checkUpdate(this@MainActivity, list_url!!)
        }
    }

    /**
     * Uses fresh manager instances to fetch the node list and user info; onCreate calls it only
     * when no node list is stored.
     */
    private fun mainListFragmentData() {
        NodeManager().fetchNodes(uid!!, token!!, list_url!!, this)
        AccountManager().loadUserInfo(uid!!, token!!, list_url!!, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_main)
        title = ""

        context = this
        val mainList = findViewById<View>(R.id.main_list)

        mToolbar = findViewById(R.id.toolbar)

        setSupportActionBar(mToolbar)

        uid = intent.getStringExtra("uid")
        token = intent.getStringExtra("token")
        user = intent.getStringExtra("user")
        list_url = intent.getStringExtra("list_url")
        isTwoPaneLayout = mainList is LinearLayout

        actionBar = supportActionBar //得到supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true) //使返回键生效
        onBackStackChanged()

        // The stored node list is read first and then reset to an empty string, so it is cleared
        // on every launch whether or not a fetch happened.
        val nodesList = AppSettings.getNodeList(this)
        if (nodesList.isEmpty()) {
            mainListFragmentData()
        }
        AppSettings.setNodeList(this, "")

        upTv = findViewById(R.id.up_speed)
        dwTv = findViewById(R.id.down_speed)


        route_select = findViewById(R.id.route_select)


        // A blank name, or one marked as automatic ("自动" or "Optimal"), is replaced by the default
        // title. Any other name goes to HandlerDB and sets the route label to the text before the
        // first "(" plus a VIP or regular suffix. For example, "Tokyo (VIP)" splits into "Tokyo "
        // and "VIP)", so the label is "Tokyo " plus tv_title_vip. selectedNode keeps the value as
        // read, even when the preference is rewritten.
        val sp = getSharedPreferences("user", Context.MODE_PRIVATE)
        val selectNode = sp.getString("selectNode", "")
        selectedNode = selectNode
        if (
                selectNode!!.trim { it <= ' ' }.isEmpty()
        ){
            sp.edit { putString("selectNode",getString(R.string.tv_title)) }
        }else {
            if (selectNode.contains("自动") || selectNode.contains("Optimal") ){
                sp.edit { putString("selectNode",getString(R.string.tv_title)) }
            }else{
                val routeNodes = findViewById<TextView>(R.id.route_nodes)
                val handlerDB = HandlerDB(this)
                handlerDB.handlerNodeDB(selectNode)
                if (selectNode.contains("VIP")){
                    routeNodes.text = selectNode.split("\\(".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0] + getString(R.string.tv_title_vip)
                } else {
                    routeNodes.text = selectNode.split("\\(".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0] + getString(R.string.tv_title_)
                }
            }
        }
        // English and Chinese mode names are both accepted; if a mode matched both checks, the
        // Global one runs last and wins, and if neither matches the layout text stays.
        if (AppSettings.getMode(this).contains("Intelligent") || AppSettings.getMode(this).contains("智能")) {
            route_select!!.text = getString(R.string.tv_main_bypass_divert)
        }
        if (AppSettings.getMode(this).contains("Global") || AppSettings.getMode(this).contains("全局")) {
            route_select!!.text = getString(R.string.tv_main_global)
        }


        // The first refresh runs 500 ms after this call, then every 5 * 60 * 1000 = 300000 ms
        // until onDestroy cancels the timer.
        timer.schedule(this.timerTask, 500, 5 * 60 * 1000)

        // When the service can stop, sh.conf is deleted first; otherwise the selected node is
        // applied and profile 1 chosen before toggle starts the service.
        fab = findViewById(R.id.ConnButton)
        fab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (state.canStop) {
                    File(this@MainActivity.noBackupFilesDir, "sh.conf").delete()
                } else {
                    NodeSwitcher(this@MainActivity).applySelectedNode()
                    Core.switchProfile(1)
                }
                toggle()
            }
        })
        // fab must already be assigned here, because changeState calls fab.updateState; the button
        // shows Idle until the service reports its real state.
        changeState(BaseService.State.Idle)
        connection.connect(this, this)
        DataStore.publicStore.registerChangeListener(this)
        updateChecker.clearCheckValue(this)
    }

    private lateinit var fab: ServiceButton

    private val handler = Handler()
    private val connection = ShadowsocksConnection(true)
    /**
     * The button receives the new state and the previous one before the field is overwritten, so
     * the order of these two lines matters.
     */
    private fun changeState(state: BaseService.State, msg: String? = null, animate: Boolean = false) {
        fab.updateState(state, this.state)
        if (msg != null) Toast.makeText(this, getString(R.string.vpn_error, msg), Toast.LENGTH_SHORT).show()
        this.state = state
        stateListener?.invoke(state)
    }

    /**
     * The service reports its state as an int that indexes BaseService.State.values(); if the
     * remote call fails, Idle is used.
     */
    override fun onServiceConnected(service: IShadowsocksService) = changeState(try {
        BaseService.State.values()[service.state]
    } catch (_: RemoteException) {
        BaseService.State.Idle
    }
    )

    override fun onServiceDisconnected() = changeState(BaseService.State.Idle)
    /**
     * Rebinds after the service process dies so that state callbacks resume.
     */
    override fun onBinderDied() {
        connection.disconnect(this)
        connection.connect(this, this)
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) =
            changeState(state, msg, true)

    /**
     * A 500 ms bandwidth timeout while the activity is started, reset to 0 in onStop, limits
     * traffic callbacks to the time the screen is in use.
     */
    override fun onStart() {
        super.onStart()
        connection.setBandwidthTimeout(500)
    }

    /**
     * Each byte count is turned into readable text by Formatter, and " /s" is appended to the two
     * rates.
     */
    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        tx = Formatter.formatFileSize(this, stats.txRate) + " /s"
        txTotal = Formatter.formatFileSize(this, stats.txTotal)
        rx = Formatter.formatFileSize(this, stats.rxRate) + " /s"
        rxTotal = Formatter.formatFileSize(this, stats.rxTotal)

        upTv?.text = tx
        dwTv?.text = rx
    }

    override fun onStop() {
        connection.setBandwidthTimeout(0)
        super.onStop()
    }

    /**
     * The last state given to changeState; canStop on it decides whether a click stops or starts
     * the service.
     */
    var state = BaseService.State.Idle

    /**
     * Two menus are inflated: toolbar_menu into the activity menu and the actions into the
     * toolbar's ActionMenuView, whose clicks are sent to onOptionsItemSelected so both share one
     * handler.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        //  Initialize mActionMenuView widget
        val mActionMenuView = findViewById<ActionMenuView>(R.id.toolbar_actionmenuview)
        menuInflater.inflate(R.menu.toolbar_menu_actions, mActionMenuView.menu)
        mActionMenuView.setOnMenuItemClickListener { onOptionsItemSelected(it) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_shop -> {
                val iShop = Intent(context, PayGoodsActivity::class.java)
                startActivity(iShop)
                return true
            }
            R.id.menu_my -> {
                // The profile dialog gets this activity's timer; errors from show() are logged
                // instead of thrown.
                val dialog: Dialog = profile_dialog(context!!, R.style.dialog_common, timer)

                try {
                    dialog.show()
                } catch (e: Exception) {
                    Log.e("dialog错误", e.toString())
                }

                return true
            }
            R.id.menu_help -> {
                help_dialog(context!!).show()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Cancelling the timer stops further timerTask runs, and removeCallbacksAndMessages(null)
     * drops any pending reconnect posted by onPreferenceDataStoreChanged.
     */
    override fun onDestroy() {
        super.onDestroy()

        DataStore.publicStore.unregisterChangeListener(this)
        connection.disconnect(this)
        BackupManager(this).dataChanged()
        handler.removeCallbacksAndMessages(null)
        timer.cancel()
    }

    /**
     * The up arrow shows when the back stack holds at least n entries: in two-pane layout, 1 entry
     * hides it and 2 show it.
     */
    override fun onBackStackChanged() {
        if (actionBar == null) return
        val count = supportFragmentManager.backStackEntryCount
        val n = if (isTwoPaneLayout) 2 else 1
        actionBar!!.setDisplayHomeAsUpEnabled(count >= n)
    }

    /**
     * Sends the task to the background instead of finishing, so the timer and service binding stay
     * alive.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * Routes clicks by view id: the routing-mode label opens ConnectDialog, the node label opens
     * NodeDialog, and forget_password opens FindPasswd with the stored website, which may be null.
     */
    fun Connect(view: View) {
        when (view.id) {
            R.id.route_select -> {
                connectDialog = ConnectDialog()
                connectDialog!!.show(this)
            }
            R.id.route_nodes -> {
                NodeDialog().show(this)
            }
            R.id.forget_password -> {
                val website = getSharedPreferences("user", Context.MODE_PRIVATE).getString("website", null)
                val loginToLogin = Intent(this, FindPasswd::class.java)
                loginToLogin.putExtra("webSite", website)
                startActivity(loginToLogin)
            }
        }
    }

    /**
     * In VPN mode, VpnService.prepare returns null when permission is already granted;
     * onActivityResult is then called directly with RESULT_OK, so both paths start the service in
     * one place. Other modes start without that check.
     */
    private fun toggle() {
        if (state.canStop) Core.stopService() else if (DataStore.serviceMode == "vpn") {
            val intent = VpnService.prepare(this)
            if (intent != null) startActivityForResult(intent, REQUEST_CONNECT) else onActivityResult(
                    REQUEST_CONNECT, Activity.RESULT_OK, null)
        } else Core.startService()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // If the user refuses VPN permission, the service is not started and the refusal is
            // only logged.
            REQUEST_CONNECT -> if (resultCode == Activity.RESULT_OK) Core.startService() else {
                Log.e(TAG, "Failed to start VpnService from onActivityResult: $data")
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A change to serviceMode rebinds the connection, deferred through handler so that it runs
     * after this callback returns.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {

        when (key) {
            "serviceMode" -> {
                handler.post {
                    connection.disconnect(this)
                    connection.connect(this, this)
                }
            }
        }
    }


    /**
     * Used by timerTask for periodic config and update checks, and by onCreate to clear the stored
     * update check.
     */
    internal var configBackend = ConfigBackend()
    internal var updateChecker = UpdateChecker()
}
