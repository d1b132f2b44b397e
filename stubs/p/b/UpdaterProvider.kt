// Stands in for the update library's start-up ContentProvider: tracks the
// current Activity for the updater (p.b.c).
package p.b

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * When created, registers Tracker on the application, so activity gives the last created, started
 * or resumed screen, which is cleared when that screen is destroyed. Query, insert, delete, update
 * and getType do nothing.
 */
class UpdaterProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        val ctx = context ?: return true
        val app = ctx.applicationContext as? Application ?: ctx as? Application ?: return true
        current = null
        app.registerActivityLifecycleCallbacks(Tracker)
        return true
    }

    private object Tracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, state: Bundle?) { set(activity) }
        override fun onActivityStarted(activity: Activity) { set(activity) }
        override fun onActivityResumed(activity: Activity) { set(activity) }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (current?.get() === activity) current = null
        }

        private fun set(activity: Activity) { current = WeakReference(activity) }
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int = 0

    companion object {
        @Volatile
        private var current: WeakReference<Activity>? = null

        /** The resumed (or last started/created) Activity of the running app, if any. */
        val activity: Activity?
            get() = current?.get()?.takeIf { !it.isFinishing }
    }
}
