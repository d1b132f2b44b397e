// Stand-in for the VPN engine's route and node store: the route mode is the one row of the
// app's route table; the node name is kept in Core as profile 1's name.
package com.github.shadowsocks.mRouteDB

import android.content.ContentValues
import android.content.Context
import app.database.DatabaseManager
import com.github.shadowsocks.Core

class HandlerDB(private val context: Context) {
    fun handlerRouteDB(mode: String) {
        val db = DatabaseManager.obtain(context)
        db.clearTable("route")
        db.insert("route", ContentValues().apply { put("route", mode) })
    }

    fun handlerNodeDB(node: String) {
        Core.profileName = node
    }
}
