// Stand-in for the VPN engine's traffic counters, in bytes (and bytes per second for rates).
package com.github.shadowsocks.aidl

data class TrafficStats(
    val txRate: Long = 0,
    val txTotal: Long = 0,
    val rxRate: Long = 0,
    val rxTotal: Long = 0
)
