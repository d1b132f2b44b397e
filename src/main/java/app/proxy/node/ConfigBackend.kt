package app.proxy.node

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * The timer's node-list refresh. The timer runs on its own thread, where no loading dialog can be
 * made, so the fetch is handed to NodeManager on the main thread.
 */
class ConfigBackend {
    fun fetchConfig(uid: String, token: String, list_url: String, context: Context) {
        Handler(Looper.getMainLooper()).post { NodeManager().fetchNodes(uid, token, list_url, context) }
    }
}
