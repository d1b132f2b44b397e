// Stand-in for the VPN engine's DataStore: serviceMode lives in memory, and changing it tells
// the listeners of publicStore.
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

object DataStore {
    class Store : PreferenceDataStore() {
        private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

        fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
            listeners.add(listener)
        }

        fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
            listeners.remove(listener)
        }

        internal fun changed(key: String) {
            for (listener in listeners.toList()) listener.onPreferenceDataStoreChanged(this, key)
        }
    }

    val publicStore = Store()

    var serviceMode = "vpn"
        set(value) {
            field = value
            publicStore.changed("serviceMode")
        }
}
