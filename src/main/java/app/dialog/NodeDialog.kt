/*
 * Shows a list dialog of servers read from the local database, anchored to the bottom of the
 * screen. Each entry is a string of name, reg, vip and host joined by "=", and a fixed
 * choose-network entry comes first. The adapter receives both the list and the dialog.
 */
package app.dialog

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.database.DatabaseManager
import app.nodes.NodeListAdapter

import com.selnovik.speed.R

class NodeDialog {
    private var builder: AlertDialog.Builder? = null
    private var dialog: AlertDialog? = null
    private lateinit var servers: MutableList<String>

    fun loadServers(context: Context) {
        servers = ArrayList()
        // This leading entry uses the same four-field format as the database rows.
        servers.add(context.getString(R.string.network_choose) + "=speed_bg=0=0.0.0.0")
        val databaseManager: DatabaseManager = DatabaseManager.obtain(context)
        try {
            // Only rows with https equal to '1' are read, ordered by vip; a field missing from a
            // row is written as the text "null" by the string template.
            val result = databaseManager.queryServerList("select name, reg,vip,host from httpsConf where https='1' order by vip", null)
            for (i in 0 until result.size) {
                val bean = result[i]
                val name = bean["name"]
                val reg = bean["reg"]
                val vip = bean["vip"]
                val host = bean["host"]

                servers.add("$name=$reg=$vip=$host")
            }
        } catch (e: Exception) {
            Log.e("Shadowsocks", " init data Failed")
        }
    }

    fun show(context: Context) {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_list, null, false)
        val title : TextView = contentView.findViewById(R.id.list_title)
        val list: RecyclerView = contentView.findViewById(R.id.recyclerView_list)
        // The list is rebuilt on every show, because loadServers assigns a new one.
        loadServers(context)
        builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
        builder!!.setView(contentView)
        dialog = builder!!.create()
        val recyclerViewAdapter =
            NodeListAdapter(contentView.context, dialog!!, servers)
        val myLayoutManager = LinearLayoutManager(contentView.context)
        myLayoutManager.orientation = LinearLayoutManager.VERTICAL
        list.layoutManager = myLayoutManager
        list.adapter = recyclerViewAdapter
        title.setOnClickListener {
            dialog!!.dismiss()
        }
        dialog!!.show()

        // The window is adjusted after show, pinning the dialog to the bottom edge at full width
        // with content height.
        val myWindow = dialog!!.window!!
        val params = myWindow.attributes
        params.gravity = Gravity.BOTTOM
        myWindow.attributes = params
        myWindow.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }
}
