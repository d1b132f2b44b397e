package com.selnovik.speed

import android.content.Context
import android.os.Looper
import app.database.DatabaseManager
import org.junit.Assert.fail
import p.b.UpdaterProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.ApiServer
import java.time.Duration

/** The server stand-in, started once, and the app pointed at it. */
object Stand {
    val server: ApiServer by lazy { ApiServer().start() }

    fun prepare(): ApiServer {
        DatabaseManager.setInstance(null)
        // A phone creates the manifest's providers at start; Robolectric does so on request.
        Robolectric.setupContentProvider(UpdaterProvider::class.java, "com.selnovik.speed.updater")
        app().getSharedPreferences("user", 0).edit().putString("root_url", server.rootUrl).commit()
        return server
    }

    fun app(): Context = RuntimeEnvironment.getApplication()
}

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
