/*
 * Downloads an encrypted list of proxy nodes, decrypts it and stores the HTTPS nodes in the
 * httpsConf table. fetchNodes records the context in the shared appContext and posts uid and token
 * to the node-list endpoint. On a 200 reply with err 0, it hands the decrypted data to saveNodes.
 * saveNodes splits each node's colon-separated config into the companion's host, port, plugin,
 * method and password fields and writes them as one row per node. Failures on every path end in
 * the same toast, which showMessage posts to the main thread.
 */
package app.proxy.node

import android.content.ContentValues
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.account.AccountManager
import app.account.RequestFactory
import app.account.Xxtea
import app.database.DatabaseManager
import app.dialog.DialogBuilder
import com.selnovik.speed.loading.Logging
import com.selnovik.speed.R
import net.sqlcipher.database.SQLiteConstraintException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.HashMap

@Suppress("NAME_SHADOWING")
class NodeManager{
    companion object {
        /**
         * Resolves the string resource and posts the toast to the main looper, so callers on
         * OkHttp's callback thread can use it too.
         */
        fun showMessage(context: Context, msg: Int) {
            val str: CharSequence? = context.getText(msg)
            if (null != context && null != str) {
                Handler(Looper.getMainLooper()).post(Runnable {
                    Toast.makeText(context, str, Toast.LENGTH_SHORT).show()
                })
            }
        }
        /**
         * Set by fetchNodes and read by saveNodes, so calling saveNodes first throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appContext: Context
        /**
         * Read with !! when the update dialog's confirm button is pressed, so it must be set by
         * then or the click throws.
         */
        var updateUrl: String? = null

        /**
         * Shared fields that saveNodes overwrites for each node before writing its row; after a
         * run they hold whatever was last assigned.
         */
        var vipUser: String? = null
        var host: String? = null
        var pluginOpts: String? = null
        var port: String? = null
        var method: String? = null
        var password: String? = null
    }

    /**
     * The confirm action opens updateUrl through AccountManager, and the cancel action is empty.
     */
    fun buildUpdateDialog(context: Context): DialogBuilder {
        val message: String = context.getString(R.string.getNewVersion)
        val ok: String = context.getString(R.string.sure)
        val cancel: String = context.getString(R.string.cancel)
        val dialogBuilder = DialogBuilder(context)
        dialogBuilder.build()
        dialogBuilder.setTitle("")
        dialogBuilder.setIcon(R.mipmap.ic_launcher)
        dialogBuilder.setMessage(message)
        dialogBuilder.setConfirmButton(ok) {
            AccountManager().openUrl(context, updateUrl!!)
        }
        dialogBuilder.setCancelButton(cancel) { }
        return dialogBuilder
    }

    /**
     * Expects data to be a JSON array of node objects, and stores only the entries whose node_type
     * is HTTPS.
     */
    fun saveNodes(data: String) {
        val db = DatabaseManager.obtain(appContext)
        // clear the original tables
        try {
            // The table is emptied before parsing, so the stored list is replaced, and a parse
            // failure below leaves it empty or partly filled.
            db.clearTable("httpsConf")
        } catch (ignore: java.lang.Exception) {}
        try {
            val nodeList = JSONArray(data)
            for (i in 0 until nodeList.length()){
                val nodeInfo = nodeList.getJSONObject(i)
                if (nodeInfo["node_type"].toString() == "HTTPS"){
                    val flag = nodeInfo["flag"].toString()
                    // reg is the flag up to its first dot, e.g. "us.png" gives "us".
                    val reg = "\\.".toRegex().split(flag.toString()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    val vip = nodeInfo["vip"].toString()
                    val nodeConf = nodeInfo["node_conf"].toString()
                    // A VIP node with no config gets a fixed placeholder host and port, and
                    // vip_user is stored as "0".
                    if (vip=="1" && nodeConf==""){
                        vipUser = "0"
                        host = "1.1.1.1"
                        port = "44"
                        pluginOpts = ""
                    }
                    // nodeConf is read as host:tlsHost:port:method:password, e.g. "a:b:443:m:p"
                    // gives host "a", pluginOpts "host=b;tls", port "443", method "m" and password
                    // "p".
                    if (vip=="1" && nodeConf!=""){
                        vipUser = "1"
                        host = nodeConf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                        pluginOpts = "host=" + nodeConf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1] + ";tls"
                        port = nodeConf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[2]
                        method = nodeConf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[3]
                        password = nodeConf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[4]
                    }
                    // Parsed the same way as the VIP branch, but vip_user is stored as "0".
                    if (vip=="0" && nodeConf!=""){
                        vipUser = "0"
                        host = nodeConf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                        pluginOpts = "host=" + nodeConf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1] + ";tls"
                        port = nodeConf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[2]
                        method = nodeConf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[3]
                        password = nodeConf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[4]
                    }

                    // store the node in the database
                    val values = ContentValues()
                    values.put("host", host)
                    values.put("name", nodeInfo["node_name"].toString())
                    values.put("reg", reg)
                    values.put("vip", vip)
                    values.put("vip_user", vipUser)
                    values.put("pluginOPTS", pluginOpts)
                    values.put("port", port)
                    values.put("method", method)
                    values.put("password", password)
                    // Every row written by this method is marked as HTTPS.
                    values.put("https", "1")
                    try {
                        try {
                            // A constraint error on insert is taken to mean a row with this name
                            // exists, and that row is updated in place; any other error skips just
                            // this node.
                            db.insert("httpsConf", values)
                        } catch (e: SQLiteConstraintException) {
                            // a node with this name already exists, update it instead
                            val whereArgs =
                                arrayOf(values["name"].toString())
                            db.update("httpsConf", values, "name=?", whereArgs)
                        }
                    } catch (ignore: Exception) {}
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Encodes the key string as UTF-8 bytes and returns Xxtea's nullable result as is.
     */
    fun decrypt(cryptedData: String, key: String): String? {
        val keyBytes: ByteArray = key.toByteArray()
        return Xxtea.decryptToString(cryptedData, keyBytes)
    }

    /**
     * The request runs asynchronously, and the callbacks below run on OkHttp's thread, so messages
     * go through showMessage.
     */
    fun fetchNodes(uid: String, token: String, list_url: String, c: Context) {
        appContext = c
        // Missing credentials fail at once, with no request and no loading indicator.
        if (uid.isEmpty() || token.isEmpty()) {
            showMessage(c, R.string.get_node_list_failed)
        } else {
            val loading = Logging(c)
            loading.show()
            buildUpdateDialog(c)
            // The decryption key embeds the same token sent in the request, so the reply only
            // decrypts with that token.
            val key = "YOUR_KEY_PREFIX" + token + "YOUR_KEY_SUFFIX"
            val params = HashMap<String, String>()
            params["uid"] = uid
            params["token"] = token
            params["client_type"] = "Android"
            params["version"] = "1.0.1"
            // The parameters are posted to the node-list path appended to list_url.
            val call = RequestFactory().postRequest(params, list_url + "/Api/User/getAllNodeList")
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    loading.dismiss()
                    showMessage(c, R.string.get_node_list_failed)
                }

                override fun onResponse(call: Call, response: Response) {
                    // Only exactly 200 counts as success; any other code closes the response and
                    // reports failure.
                    if (response.code == 200) {
                        // string() reads the whole body and closes it.
                        val body = response.body!!.string()
                        try {
                            val jsonObject = JSONObject(body)
                            // err 0 marks success; a missing err or data field throws
                            // JSONException, which is handled below.
                            if (jsonObject.getInt("err") == 0) {
                                val dataString = jsonObject.getString("data")
                                // If decryption returns null, toString yields "null", which
                                // saveNodes cannot parse as an array, so the table is left
                                // cleared.
                                val data = decrypt(dataString, key)
                                saveNodes(data.toString())
                                loading.dismiss()
                            } else {
                                loading.dismiss()
                                showMessage(c, R.string.get_node_list_failed)
                            }
                        } catch (e: JSONException) {
                            loading.dismiss()
                            e.printStackTrace()
                            showMessage(c, R.string.get_node_list_failed)
                        }
                    } else {
                        response.close()
                        loading.dismiss()
                        showMessage(c, R.string.get_node_list_failed)
                    }
                }
            })
        }
    }
}
