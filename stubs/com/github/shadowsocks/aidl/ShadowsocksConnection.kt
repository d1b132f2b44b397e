// Stand-in for the VPN engine's service connection: nothing is bound; the callback is
// registered with Core, and traffic reports come from a main-thread timer.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

class ShadowsocksConnection(listenForDeath: Boolean) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private var callback: Callback? = null
    private var bandwidthTimeout = 0L

    private val service = object : IShadowsocksService {
        override val state: Int get() = Core.state.ordinal
    }

    private val report = object : Runnable {
        override fun run() {
            val callback = callback ?: return
            // No tunnel, so no bytes move: the counters stay at zero.
            if (Core.state == BaseService.State.Connected) callback.trafficUpdated(Core.profileId, TrafficStats())
            handler.postDelayed(this, bandwidthTimeout)
        }
    }

    fun connect(context: Context, callback: Callback) {
        if (this.callback != null) return
        this.callback = callback
        Core.register(callback)
        handler.post { if (this.callback === callback) callback.onServiceConnected(service) }
        scheduleReports()
    }

    fun disconnect(context: Context) {
        callback?.let { Core.unregister(it) }
        callback = null
        handler.removeCallbacks(report)
    }

    /** Reports traffic every [ms] milliseconds while connected; 0 stops the reports. */
    fun setBandwidthTimeout(ms: Long) {
        bandwidthTimeout = ms
        scheduleReports()
    }

    private fun scheduleReports() {
        handler.removeCallbacks(report)
        if (bandwidthTimeout > 0 && callback != null) handler.postDelayed(report, bandwidthTimeout)
    }
}
