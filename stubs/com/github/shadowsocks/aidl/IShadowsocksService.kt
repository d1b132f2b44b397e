// Stand-in for the VPN engine's service interface: a plain interface, not a binder.
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    /** Ordinal of the current BaseService.State. */
    val state: Int
}
