package app.connection

import android.content.Context
import app.database.DatabaseManager
import org.json.JSONObject
import java.io.File

/**
 * Writes the node saved as "selectNode", or the first usable one, to sh.conf in noBackupFilesDir,
 * the file the engine reads when it starts or reloads and MainActivity deletes when it stops.
 */
class NodeSwitcher(private val context: Context) {

    fun applySelectedNode() {
        // The saved value carries a suffix such as "(Free)" after the node's name.
        val name = context.getSharedPreferences("user", Context.MODE_PRIVATE)
            .getString("selectNode", "")!!.split("(")[0]
        val db = DatabaseManager.obtain(context)
        val select = "select host, port, method, password, plugin, pluginOPTS from httpsConf where "
        var cursor = db.rawQuery(select + "name = ?", arrayOf(name))
        // No such row (the "Optimal node" default or the list's header): the first node, in the
        // node list's order, that the account may use; a locked VIP node is stored with host 1.1.1.1.
        if (cursor.count == 0) {
            cursor.close()
            cursor = db.rawQuery(select + "https = ? and host != ? order by vip", arrayOf("1", "1.1.1.1"))
        }
        cursor.use {
            if (!it.moveToFirst()) return
            val conf = JSONObject()
                .put("server", it.getString(0))
                .put("server_port", it.getInt(1))
                .put("method", it.getString(2))
                .put("password", it.getString(3))
                .put("plugin", it.getString(4))
                .put("plugin_opts", it.getString(5))
            File(context.noBackupFilesDir, "sh.conf").writeText(conf.toString())
        }
    }
}
