/*
 * Sends account requests (login, registration, shop item lookup, user info refresh) as POST calls
 * through RequestFactory and handles each reply in an OkHttp callback, which runs off the main
 * thread. Each handler requires HTTP 200 and reads an integer err field, where 0 means success.
 * Other results become a toast or dialog posted to the main looper, or are only printed.
 * Successful login and user-info replies write a single ApiConf row with id 1, and shop items
 * write row 1 of goods, each by trying insert and falling back to update on a constraint conflict.
 * Login also stores uid and token in the user shared preferences and starts MainActivity.
 */
package app.account

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.database.DatabaseManager
import app.language.LanguageManager
import com.selnovik.speed.MainActivity
import com.selnovik.speed.R
import com.selnovik.speed.loading.ConfirmDialog
import com.selnovik.speed.loading.Logging
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import net.sqlcipher.database.SQLiteConstraintException
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class AccountManager {

    companion object {
        // 在主线程显示Toast
        fun showToast(context: Context?, message: String?) {
            if (context != null && message != null) {
                Handler(Looper.getMainLooper()).post(ToastRunnable(context, message))
            }
        }

        private class ToastRunnable(private val context: Context, private val message: String) : Runnable {
            override fun run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Holds the full URL of the latest register call, including its locale query. It stays empty
     * until register runs.
     */
    var registerUrl: String = ""

    // 登录方法
    fun login(user: String, password: String, apiWebsite: String?, registerWebsite: String?, 
             loading: Logging, context: Context) {
        // Obtained before the call is queued so that LoginCallback can write the ApiConf row when
        // the reply arrives.
        val databaseManager = DatabaseManager.obtain(context)

        // Form fields for login. client_type and version are fixed literals that every request in
        // this class sends.
        val params = HashMap<String, String>().apply {
            put("email", user)
            put("password", password)
            put("client_type", "Android")
            put("version", "1.0.1")
        }

        val requestFactory = RequestFactory()
        // The string template renders a null apiWebsite as the text null inside the URL.
        val call = requestFactory.postRequest(params, "$apiWebsite/Api/Auth/login")

        // enqueue returns at once. The loading dialog stays up until LoginCallback dismisses it on
        // each outcome.
        call.enqueue(LoginCallback(loading, context, user, apiWebsite, databaseManager, password))
    }

    // 打开URL
    fun openUrl(context: Context, url: String) {
        // Hands the URL to whichever app handles ACTION_VIEW for it. The intent is fully set up
        // inside apply before it is started.
        Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
            context.startActivity(this)
        }
    }

    // 加载商店物品
    fun loadShopItems(context: Context, uid: String, token: String, apiWebsite: String) {
        // values starts with id 1, so each successful load targets the same single goods row.
        // ShopItemsCallback adds the month, quarter and year columns to this same object.
        val values = ContentValues()
        val databaseManager = DatabaseManager.obtain(context)

        values.put("id", 1)

        val params = HashMap<String, String>().apply {
            put("token", token)
            put("uid", uid)
            put("client_type", "Android")
            put("version", "1.0.1")
        }

        val requestFactory = RequestFactory()
        val call = requestFactory.postRequest(params, "$apiWebsite/Api/User/get_shop_item")

        call.enqueue(ShopItemsCallback(context, values, databaseManager))
    }

    // 加载用户信息
    fun loadUserInfo(uid: String, token: String, apiWebsite: String, context: Context) {
        val params = HashMap<String, String>().apply {
            put("uid", uid)
            put("token", token)
            put("refresh", "true")
            put("client_type", "Android")
            put("version", "1.0.1")
        }

        val databaseManager = DatabaseManager.obtain(context)

        val requestFactory = RequestFactory()
        // Besides the form fields, the query string also carries locale, client_type and version,
        // and its version value differs from the one in the form.
        val call = requestFactory.postRequest(params, 
            "$apiWebsite/Api/User/getUserInfo?locale=en_US&client_type=Android&version=1.3")

        call.enqueue(UserInfoCallback(context, uid, token, apiWebsite, databaseManager))
    }

    // 注册方法
    fun register(user: String, password: String, apiWebsite: String?, 
                loading: Logging, context: Context) {
        // This separate Logging dialog is the one that each branch of the callback below
        // dismisses.
        val loginLoading = Logging(context)
        loginLoading.show()

        val params = HashMap<String, String>().apply {
            put("email", user)
            put("password", password)
            put("client_type", "Android")
            put("version", "1.0.1")
        }

        // With saved language zh the URL ends in /Api/Auth/register?locale=zh_CN&version=1.0. Any
        // other result of getSavedLanguage picks locale=en_US.
        val url = when {
            LanguageManager.getSavedLanguage(context) == "zh" -> 
                "$apiWebsite/Api/Auth/register?locale=zh_CN&version=1.0"
            else -> 
                "$apiWebsite/Api/Auth/register?locale=en_US&version=1.0"
        }

        registerUrl = url
        val requestFactory = RequestFactory()
        val call = requestFactory.postRequest(params, url)

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                loginLoading.dismiss()
                showToast(context, context.getString(R.string.server_failed))
            }

            override fun onResponse(call: Call, response: Response) {
                // Non-200 statuses skip the body and go to the else branch, which closes the
                // response.
                if (response.code == 200) {
                    // string() reads the whole body, which also closes the response.
                    val responseStr = response.body!!.string()
                    try {
                        val json = JSONObject(responseStr)
                        val err = json.getInt("err")
                        val data = json.getString("data")

                        // The server marks line breaks with <br>, and these become newlines for
                        // the dialog. For example, Sent<br>Check mail shows as two lines.
                        val msg = data.replace("<br>", "\n")

                        // Both outcomes show the server text in a dialog. Only the icon tells
                        // success (connect) from failure (debug).
                        if (err == 0) {
                            loginLoading.dismiss()
                            showDialog(context, msg, R.drawable.box_icon_connect)
                        } else {
                            loginLoading.dismiss()
                            showDialog(context, msg, R.drawable.box_icon_debug)
                        }
                    } catch (e: Exception) {
                        // Invalid JSON or a missing err or data field lands here and shows the
                        // generic server error.
                        loginLoading.dismiss()
                        showToast(context, context.getString(R.string.server_error))
                        e.printStackTrace()
                    }
                } else {
                    response.close()
                    loginLoading.dismiss()
                    showToast(context, context.getString(R.string.server_error))
                }
            }
        })
    }

    // 显示对话框
    fun showDialog(context: Context, message: String, logoImg: Int) {
        // Posts to the main looper because it is called from the register callback thread. The
        // dialog uses DialogClickListener, whose handlers are empty.
        Handler(Looper.getMainLooper()).post(DialogRunnable(context, logoImg, message))
    }

    // 登录回调实现
    class LoginCallback(
        private val loading: Logging,
        private val context: Context,
        private val user: String,
        private val apiWebsite: String?,
        private val databaseManager: DatabaseManager,
        private val password: String
    ) : Callback {
        /**
         * An IOException, such as no connection or a timeout, dismisses the spinner and shows
         * server_failed.
         */
        override fun onFailure(call: Call, e: IOException) {
            loading.dismiss()
            showToast(context, context.getString(R.string.server_failed))
        }

        override fun onResponse(call: Call, response: Response) {
            if (response.code == 200) {
                val resp = response.body!!.string()
                try {
                    val jsonObject = JSONObject(resp)
                    val err = jsonObject.getInt("err")
                    // err 0 means the credentials were accepted. Any other value is reported as an
                    // invalid account or password.
                    if (err == 0) {
                        loading.dismiss()
                        // uid and token both come from the nested data object. If either is
                        // missing, a JSONException goes to the outer catch and shows server_error.
                        val uuid = jsonObject.getJSONObject("data").getString("uid")
                        val tokenString = jsonObject.getJSONObject("data").getString("token")

                        val intent = Intent(context, MainActivity::class.java)

                        // Keeps uid and token for later use. apply() writes the preferences
                        // asynchronously.
                        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().apply {
                            putString("uid", uuid)
                            putString("token", tokenString)
                            apply()
                        }

                        intent.apply {
                            putExtra("uid", uuid)
                            putExtra("user", user)
                            putExtra("token", tokenString)
                            // list_url passes apiWebsite on to MainActivity.
                            putExtra("list_url", apiWebsite)
                        }

                        // Writes row id 1 by trying insert first. A SQLiteConstraintException,
                        // raised when row 1 already exists, turns it into an update of that row.
                        // Any other database error is ignored, so login continues.
                        ContentValues().apply {
                            put("uuid", uuid)
                            put("token", tokenString)
                            put("email", user)
                            put("api_website", apiWebsite)
                            put("id", 1)

                            try {
                                try {
                                    databaseManager.insert("ApiConf", this)
                                } catch (e: SQLiteConstraintException) {
                                    databaseManager.update("ApiConf", this, "id=1", null)
                                }
                            } catch (e: Exception) {}
                        }

                        (context as Activity).startActivityForResult(intent, RequestCodes.requestCode)
                        // The startActivityForResult call above needs context to be an Activity;
                        // otherwise the cast throws and the outer catch shows server_error.
                        // XmlStorage.saveCredentials runs only after MainActivity is launched, and
                        // if it fails the error is only printed.
                        try {
                            // 使用XmlStorage保存凭据
                            XmlStorage.saveCredentials(context, user, password)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        loading.dismiss()
                        showToast(context, context.getString(R.string.invalid_account_password))
                    }
                } catch (e: Exception) {
                    loading.dismiss()
                    showToast(context, context.getString(R.string.server_error))
                    e.printStackTrace()
                }
            } else {
                // close releases the connection, because the body is not read on this path.
                response.close()
                loading.dismiss()
                showToast(context, context.getString(R.string.server_error))
            }
        }
    }

    // Shop items回调实现
    class ShopItemsCallback(
        private val context: Context,
        private val values: ContentValues,
        private val databaseManager: DatabaseManager
    ) : Callback {
        /**
         * Shop loading runs as a background refresh, so a failure is only printed and the user
         * sees nothing.
         */
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {
            if (response.code == 200) {
                val resp = response.body!!.string()
                try {
                    val jsonObject = JSONObject(resp)
                    val err = jsonObject.getInt("err")
                    // A nonzero err returns without touching the database.
                    if (err != 0) {
                        return
                    }
                    // The item list arrives as a JSON string inside the first element of data, so
                    // it is parsed a second time into an array.
                    val item_list = jsonObject.getJSONArray("data").getJSONObject(0).getString("item_list")
                    val jsonArray = JSONArray(item_list)

                    // The range 0..length-1 is empty when there are no items, which leaves values
                    // holding only id.
                    for (i in 0..jsonArray.length() - 1) {
                        val obj = jsonArray.getJSONObject(i)
                        val title = obj.get("title").toString()
                        val prices = obj.get("prices").toString()
                        val iid = obj.get("iid").toString()

                        // Titles are compared with the app's localized month, quarter and year
                        // strings, so an item matches only if its title equals that text. Each
                        // match stores price and iid joined by =; for example, prices 9.99 and iid
                        // 3 give 9.99=3. A later item with the same title overwrites an earlier
                        // one.
                        if (title == context.getString(R.string.month)) {
                            values.put("month", "$prices=$iid")
                        }
                        if (title == context.getString(R.string.quarter)) {
                            values.put("quarter", "$prices=$iid")
                        }
                        if (title == context.getString(R.string.year)) {
                            values.put("year", "$prices=$iid")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Returning before the write leaves the previous goods row unchanged when
                    // parsing fails.
                    return
                }

                try {
                    try {
                        // Uses the same insert-then-update pattern on row id 1 as ApiConf, and
                        // other errors are ignored.
                        databaseManager.insert("goods", values)
                    } catch (e: SQLiteConstraintException) {
                        databaseManager.update("goods", values, "id=1", null)
                    }
                } catch (e: Exception) {}
            } else response.close()
        }
    }

    // User info回调实现
    class UserInfoCallback(
        private val context: Context,
        private val uid: String,
        private val token: String,
        private val apiWebsite: String,
        private val databaseManager: DatabaseManager
    ) : Callback {
        /**
         * User info is also refreshed in the background, so failures are only printed.
         */
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {
            if (response.code == 200) {
                val resp = response.body!!.string()
                try {
                    val jsonObject = JSONObject(resp)
                    val err = jsonObject.getInt("err")
                    if (err == 0) {
                        // username, level and expiration all come from data. If any one is
                        // missing, the code throws and nothing is saved.
                        val username = jsonObject.getJSONObject("data").getString("username")
                        val level = jsonObject.getJSONObject("data").getInt("level")
                        val expiration = jsonObject.getJSONObject("data").getString("expiration")

                        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().apply {
                            putString("username", username)
                            putString("expiration", expiration)
                            apply()
                        }

                        // The email column is filled from the server's username, and vip from
                        // level, replacing what login stored in row 1.
                        val values = ContentValues().apply {
                            put("uuid", uid)
                            put("token", token)
                            put("email", username)
                            put("vip", level)
                            put("api_website", apiWebsite)
                            put("expiration", expiration)
                            put("id", 1)
                        }

                        try {
                            try {
                                databaseManager.insert("ApiConf", values)
                            } catch (e: SQLiteConstraintException) {
                                databaseManager.update("ApiConf", values, "id=1", null)
                            }
                        } catch (e: Exception) {}
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
            } else response.close()
        }
    }

    // Dialog实现
    class DialogRunnable(private val context: Context, private val logoImg: Int, private val message: String) : Runnable {
        /**
         * Runs on the main thread through showDialog's post. It builds and shows the ConfirmDialog
         * with the icon and message given.
         */
        override fun run() {
            ConfirmDialog(context).apply {
                setLogoImg(logoImg).setMsg(message)
                setClickListener(DialogClickListener())
                show()
            }
        }
    }

    // Dialog点击监听实现
    class DialogClickListener : ConfirmDialog.ConfirmCallback {
        /**
         * Both handlers are empty, so confirming or cancelling does nothing further here.
         */
        override fun onConfirm() {
        }

        override fun cancel() {
        }
    }
}
