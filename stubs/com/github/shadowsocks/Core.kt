// Stand-in for the VPN engine's Core: no tunnel is built; the service only walks through its
// states and tells the registered callbacks, on the main thread. With no tunnel running it is Stopped.
package com.github.shadowsocks

import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService

object Core {
    var state = BaseService.State.Stopped
        private set
    var profileId = 1L
        private set
    /** Node name of profile 1, set by HandlerDB.handlerNodeDB and reported as profileName. */
    var profileName: String? = null

    private val callbacks = LinkedHashSet<ShadowsocksConnection.Callback>()

    fun register(callback: ShadowsocksConnection.Callback) {
        callbacks.add(callback)
    }

    fun unregister(callback: ShadowsocksConnection.Callback) {
        callbacks.remove(callback)
    }

    fun switchProfile(id: Long) {
        profileId = id
    }

    fun startService() {
        changeState(BaseService.State.Connecting)
        changeState(BaseService.State.Connected)
    }

    fun stopService() {
        changeState(BaseService.State.Stopping)
        changeState(BaseService.State.Stopped)
    }

    /** Restarts a running service; does nothing when it is not running. */
    fun reloadService() {
        if (!state.canStop) return
        stopService()
        startService()
    }

    private fun changeState(newState: BaseService.State) {
        state = newState
        val name = profileName
        for (callback in callbacks.toList()) {
            Handler(Looper.getMainLooper()).post {
                // skipped when the callback was unregistered before the post ran
                if (callback in callbacks) callback.stateChanged(newState, name, null)
            }
        }
    }
}
