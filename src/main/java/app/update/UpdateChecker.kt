package app.update

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import app.account.RequestFactory
import com.selnovik.speed.R
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import org.json.JSONObject
import java.io.IOException

class UpdateChecker {
    private var forceUpdate: String? = null
    private var updateUrl: String? = null
    private var updateVersion: String? = null
    private var versionCode: String? = null
    private var updateSize: String? = null
    private var updateInfo: String? = null

    fun checkUpdate(context: Context, api_webSite: String) {
        val request = RequestFactory().createRequest("$api_webSite/Api/Index/CheckWGVersion?version=1.0", context)
        request.enqueue(object : Callback {

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                if (code == 200) {
                    val string = response.body!!.string()
                    try {
                        val jsonObject = JSONObject(string)

                        val err = jsonObject.getInt("err")
                        if (err != 0) {
                            return
                        } else {
                            forceUpdate = jsonObject.getJSONObject("data").getString("forceUpdate")
                            updateUrl = jsonObject.getJSONObject("data").getString("updateUrl")
                            updateVersion = jsonObject.getJSONObject("data").getString("updateVersion")
                            versionCode = jsonObject.getJSONObject("data").getString("versionCode")
                            updateSize = jsonObject.getJSONObject("data").getString("updateSize")
                            updateInfo = jsonObject.getJSONObject("data").getString("updateInfo")

                            if (versionCode!!.toInt() > 522) {
                                if (getCheckValue(context).isEmpty()) {
                                    Handler(Looper.getMainLooper()).post {
                                        showDownloadDialog(updateUrl.toString(),
                                            updateInfo.toString(), context)
                                    }
                                }


                            }


                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else response.close()
            }


            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()

            }
        })
    }

    private fun getCheckValue(context: Context): String {
        val prefs = context.getSharedPreferences(
            "checkUpdate",
            Context.MODE_PRIVATE
        )
        return prefs.getString("check", "").toString()
    }

    fun clearCheckValue(context: Context) {
        val prefs = context.getSharedPreferences(
            "checkUpdate",
            Context.MODE_PRIVATE
        )
        val editor = prefs.edit()
        editor.putString("check", "")
        editor.apply()
    }

    private fun showDownloadDialog(url: String, info: String, context: Context) {
        //Configure notification bar
        val builder = k.a()
        builder.y("PLENTIFUL")

//              Set the notification bar icon
        builder.A(R.drawable.ic_launcher_foreground)
//              colour:Colour of progress bar
        builder.w(Color.BLACK)
//              size:Font size of progress display
        builder.x(18f)
//              msg:Information displayed in the notification bar while downloading
        builder.v(context.getString(R.string.downloading))
//              background:background colour of progress bar
        builder.u(Color.parseColor("#7A7A7A"))
//              Configure download information
        val singleInfo = k.b()
//              Set the notification bar visibility
        singleInfo.s(false)
//              Set notification to disappear immediately after download completion
        singleInfo.r(false)
//              Set notification to prompt only once
        singleInfo.t(false)
//              Turn on quiet downloads; ignore notification bars
        singleInfo.v(false)
//              Set to have notification improvements for the starting phase of downloading
        singleInfo.o(true)
//              Set whether to install the current APK after downloading
        singleInfo.p(true)
//              Set the folder to store APK files
        singleInfo.q(context.getExternalFilesDir(null)!!.absolutePath)
//              Set notification bar icons individually
        singleInfo.u(R.drawable.ic_launcher_background)

        //Configure download information
        val singleInfo2 = k.b()
//              Set the notification bar visibility
        singleInfo2.s(true)
//              Set notification to disappear immediately after download completion
        singleInfo2.r(false)
//              Set notification to prompt only once
        singleInfo2.t(false)
//              Turn on quiet downloads; ignore notification bars
        singleInfo2.v(false)
//              Set to have notification improvements for the starting phase of downloading
        singleInfo2.o(true)
//              Set whether to install the current APK after downloading
        singleInfo2.p(true)
//              Set the folder to store APK files
        singleInfo2.q(context.getExternalFilesDir(null)!!.absolutePath)
//              Set notification bar icons individually
        singleInfo2.u(R.drawable.ic_launcher_foreground)

        if (forceUpdate.equals("1")) {
            val updater = p.b.c()

            updater.a(url)
//              msg:Message content shown in dialog prompts
            updater.n(context.getString(R.string.newversion))
//              message:Message content when updating information is displayed
            updater.m(info)
//              Configure download information objects
            updater.l(singleInfo)

//              builder:Object of notification bar
            updater.j(builder)


            updater.i(NoOpDownloadListener())

//              Launch
            updater.k()
        } else {
            val updater = p.b.c()
            updater.a(url)
            updater.n(context.getString(R.string.newversion))
            updater.m(info)
            updater.l(singleInfo2)
            updater.j(builder)
            updater.i(DownloadErrorListener(builder, context))
            updater.k()
        }
    }
}
