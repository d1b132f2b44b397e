/*
 * Finds the API and web addresses from a root server when either one is an empty string, then runs
 * a login, find-password or registration step with them. login resets the shared companion state
 * and shows a Logging dialog. It then either enqueues one request to each of the three root URLs
 * or, if both addresses are known, posts LoginTask at once. ResponseCallback counts its request in
 * pending and, on a 2xx answer, stores the addresses and sets loggedIn. DelayedLoginTask waits
 * until a root has succeeded or none is still pending, then acts like LoginTask. All of this state
 * lives in the companion object and is shared by every caller.
 */
package app.account

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.Log
import com.selnovik.speed.FindPasswd
import com.selnovik.speed.R
import com.selnovik.speed.loading.Logging
import java.io.IOException
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

class RootLoginApi {

    companion object {
        val primaryRootUrl = "https://203.0.113.1/root"
        val secondaryRootUrl = "https://203.0.113.2/root"
        val tertiaryRootUrl = "https://203.0.113.3/root"
        var apiWebsite: String? = null
        var website: String? = null
        /**
         * ResponseCallback writes this on OkHttp's callback thread and the tasks read it on the
         * Handler's thread, which is why it is volatile.
         */
        @Volatile var loggedIn = false
        /** Root requests sent and not yet answered. */
        val pending = AtomicInteger()
        /**
         * Counts the root requests sent by the loop in login. Its value picks the next root URL,
         * and the failure branches reset it to 0.
         */
        var retryCount = 0
        var currentRootUrl = ""
    }

    fun login(userId: String, pwd: String, type: String, website: String?, apiWebsite: String?, context: Context) {
        loggedIn = false
        retryCount = 0
        currentRootUrl = primaryRootUrl
        RootLoginApi.website = website
        RootLoginApi.apiWebsite = apiWebsite

        var myLogging = Logging(context)
        myLogging.show()

        // Only an empty string sends the root queries. A null address is not equal to "", so it
        // takes the direct branch below.
        if (RootLoginApi.apiWebsite == "" || RootLoginApi.website == "") {
            // Query each root server in turn for the website addresses
            while (retryCount < 3) {
                try {
                    // enqueue returns at once, so all three requests run side by side rather than
                    // one after another fails. ResponseCallback is constructed only after
                    // createPinnedRequest has returned, so a request that cannot be built is never
                    // counted in pending.
                    RequestFactory().createPinnedRequest(currentRootUrl, context).enqueue(ResponseCallback(context))
                } catch (ignored: Exception) {
                    Log.e("RootApi", "Request is not successful - $retryCount")
                } finally {
                    // Steps the URL for the next pass: 1 selects the secondary root, 2 selects the
                    // tertiary root, and 3 ends the loop after three requests.
                    retryCount += 1
                    if (retryCount == 1) {
                        currentRootUrl = secondaryRootUrl
                    }
                    if (retryCount == 2) {
                        currentRootUrl = tertiaryRootUrl
                    }
                }
            }

            // The first check comes 1.5 s later. Handler() binds to the calling thread's Looper,
            // so login must run on a thread that has one, such as the main thread.
            Handler().postDelayed(DelayedLoginTask(type, userId, pwd, myLogging, context), 1500)
        } else {
            // Both addresses are already known, so no root is asked.
            loggedIn = true
            Handler().post(LoginTask(type, userId, pwd, myLogging, context))
        }
    }

    class ResponseCallback(private val context: Context) : Callback {
        init {
            // The count goes up on construction. onFailure and onResponse each take it down once,
            // so pending returns to zero when every enqueued root has answered or failed.
            pending.incrementAndGet()
        }

        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            call.cancel()
            pending.decrementAndGet()
        }

        override fun onResponse(call: Call, response: Response) {
            // One root's answer is enough, so a later error from another root does not undo it.
            if (response.isSuccessful) {
                try {
                    val json = JSONObject(response.body!!.string())
                    apiWebsite = json.getString("api_website")
                    website = json.getString("website")
                    // Only website is written to the "user" preferences here.
                    val userInfo = context.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                    userInfo.putString("website", website)
                    userInfo.apply()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                loggedIn = true
            } else response.close()
            pending.decrementAndGet()
        }
    }

    /**
     * Posted by login after the 1.5 s delay. It reposts itself through a new Handler, so it must
     * run on a Looper thread.
     */
    class DelayedLoginTask(private val type: String,
                           private val userId: String,
                           private val pwd: String,
                           private val myLogging: Logging,
                           private val context: Context) : Runnable {
        override fun run() {
            // While a root has yet to answer, look again shortly.
            if (!loggedIn && pending.get() > 0) {
                // Example: two roots fail at 0.4 s and 1.7 s, and the third request could not be
                // built. The checks at 1.5 s and 1.6 s find one request still pending and repost.
                // The check at 1.8 s finds pending at 0 and shows the error toast.
                Handler().postDelayed(this, 100)
                return
            }
            if (loggedIn) {
                val accMgt = AccountManager()
                // login passes the dialog on still showing, while findPwd and reg dismiss it
                // first. Any other type does nothing here and leaves the dialog showing.
                if (type == "login") {
                    accMgt.login(userId, pwd, apiWebsite, website, myLogging, context)
                }
                if (type == "findPwd") {
                    myLogging.dismiss()
                    val findPasswd = Intent(context, FindPasswd::class.java)
                    // website is joined with no separator, so it must end with "/" for the page
                    // path to form.
                    findPasswd.putExtra("webSite", "${website}findPwd.html")
                    context.startActivity(findPasswd)
                }
                if (type == "reg") {
                    myLogging.dismiss()
                    accMgt.register(userId, pwd, apiWebsite, myLogging, context)
                }
            }

            // Reached when every counted root has answered without success. retryCount is reset
            // for the next attempt.
            if (!loggedIn) {
                myLogging.dismiss()
                retryCount = 0
                AccountManager.showToast(context, context.getString(R.string.errorDialogTitle))
            }
        }
    }

    /**
     * Posted with no delay when both addresses were known. It does the same dispatch as
     * DelayedLoginTask without waiting on pending.
     */
    class LoginTask(private val type: String,
                    private val userId: String,
                    private val pwd: String,
                    private val myLogging: Logging,
                    private val context: Context) : Runnable {
        override fun run() {
            if (loggedIn) {
                val accMgt = AccountManager()
                if (type == "login") {
                    accMgt.login(userId, pwd, apiWebsite, website, myLogging, context)
                }
                if (type == "findPwd") {
                    myLogging.dismiss()
                    val findPasswd = Intent(context, FindPasswd::class.java)
                    findPasswd.putExtra("webSite", "${website}findPwd.html")
                    context.startActivity(findPasswd)
                }
                if (type == "reg") {
                    myLogging.dismiss()
                    accMgt.register(userId, pwd, apiWebsite, myLogging, context)
                }
            }

            // login set loggedIn just before posting this, so this branch runs only if another
            // login call cleared it first.
            if (!loggedIn) {
                myLogging.dismiss()
                retryCount = 0
                AccountManager.showToast(context, context.getString(R.string.errorDialogTitle))
            }
        }
    }
}
