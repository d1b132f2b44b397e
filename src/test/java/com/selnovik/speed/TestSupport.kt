package com.selnovik.speed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import app.account.XmlStorage
import app.database.DatabaseManager
import com.github.shadowsocks.Core
import com.selnovik.speed.loading.Logging
import com.selnovik.speed.login.Login
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import p.b.UpdaterProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import server.ApiServer
import java.time.Duration
import java.util.Timer
import java.util.TimerTask

/** The server stand-in, started once, and the app pointed at it. */
object Stand {
    val server: ApiServer by lazy { ApiServer().start() }

    /** MainActivity's timer runs until its screen is destroyed, which most tests don't do, so [finish] ends the timers of the screens made since [prepare]. */
    private val mains = ArrayList<MainActivity>()
    private val timerField = MainActivity::class.java.getDeclaredField("timer").apply { isAccessible = true }
    private val timerThread = Timer::class.java.getDeclaredField("thread").apply { isAccessible = true }
    /** The engine's state at a fresh start, which each test begins from. */
    private val freshEngine = Core.state
    private val engineState = Core::class.java.getDeclaredField("state").apply { isAccessible = true }

    fun prepare(): ApiServer {
        engineState.set(null, freshEngine)
        (app() as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { if (activity is MainActivity) mains.add(activity) }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        DatabaseManager.setInstance(null)
        // A phone creates the manifest's providers at start; Robolectric does so on request.
        Robolectric.setupContentProvider(UpdaterProvider::class.java, "com.selnovik.speed.updater")
        app().getSharedPreferences("user", 0).edit().putString("root_url", server.rootUrl).commit()
        return server
    }

    /** Called when a test that made MainActivity ends: a running timer task returns, and the calls and main-thread work it started finish, before the next test. */
    fun finish() {
        for (main in mains) {
            val timer = timer(main)
            timer.cancel()
            (timerThread.get(timer) as Thread).join() // a cancelled Timer's thread ends once its running task returns
        }
        mains.clear()
        // OkHttp names a thread after the call it runs, until the callback returns
        waitFor("the calls in flight") { Thread.getAllStackTraces().keys.none { it.name.startsWith("OkHttp http") } }
    }

    fun app(): Context = RuntimeEnvironment.getApplication()

    fun timer(main: MainActivity) = timerField.get(main) as Timer

    /** A cancelled Timer takes no more tasks. */
    fun assertCancelled(timer: Timer) {
        assertThrows(IllegalStateException::class.java) { timer.schedule(object : TimerTask() { override fun run() {} }, 1) }
    }

    /** Logs [email] in through the login screen; returns it and its request that started MainActivity. */
    fun logIn(email: String, level: Int = 0): Pair<Login, ShadowActivity.IntentForResult> {
        server.addAccount(email, "pw")
        server.setLevel(email, level, "2030-12-31")
        XmlStorage.saveCredentials(app(), email, "pw")
        app().getSharedPreferences("logout", 0).edit().putString("logout", "logout").commit()
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        waitFor("the root lookup") { app().getSharedPreferences("user", 0).getString("website", "") != "" }
        login.findViewById<Button>(R.id.bt_log).performClick()
        var started: ShadowActivity.IntentForResult? = null
        waitFor("the login") { shadowOf(login).nextStartedActivityForResult?.also { started = it } != null }
        return login to started!!
    }
}

/** The rows [sql] gives on the app's database, each row's columns joined by "|". */
fun rows(sql: String): List<String> = DatabaseManager.obtain(Stand.app()).rawQuery(sql, null).use { c ->
    generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList()
}

/** The loading dialogs shown on screens of [type]; late work of an earlier screen may show its own. */
fun loadings(type: Class<out Activity>) =
    ShadowDialog.getShownDialogs().count { it is Logging && type.isInstance((it.context as ContextWrapper).baseContext) }

/** Runs the main looper (and its clock) until the condition holds, while OkHttp's threads answer. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
