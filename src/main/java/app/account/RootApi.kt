/*
 * Finds the site and API base URLs by requesting up to three fixed root endpoints in turn, each
 * through a pinned request from RequestFactory. A successful JSON reply sets the shared website
 * and apiWebsite fields, marks this instance finished, and saves the values with the username
 * through UserPrefs. The attempt state lives in the companion object, so all RootApi instances
 * share it, and each requestRoot call resets it.
 */
package app.account

import android.content.Context
import android.util.Log
import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback
import org.json.JSONObject
import java.io.IOException

class RootApi(private val context: Context, private val username: String) {

    companion object {
        /**
         * The endpoints are tried in order: primary, then secondary, then tertiary.
         */
        private const val ROOT_PRIMARY = "https://203.0.113.1/root"
        private const val ROOT_SECONDARY = "https://203.0.113.2/root"
        private const val ROOT_TERTIARY = "https://203.0.113.3/root"

        private var success = false
        private var retryCount = 0
        private var currentRoot = ""

        /**
         * These are lateinit, so reading website or apiWebsite before a successful reply throws
         * UninitializedPropertyAccessException.
         */
        lateinit var website: String
        lateinit var apiWebsite: String
    }

    /**
     * Only the response callback sets this, on an OkHttp thread, and the loop in requestRoot reads
     * it.
     */
    var finished = false
    val api: UserPrefs = UserPrefs()

    fun requestRoot() {
        success = false
        retryCount = 0
        currentRoot = ROOT_PRIMARY

        // enqueue does not block, so each pass only schedules a request. The loop ends after three
        // passes unless an earlier reply has already set finished.
        while(retryCount < 3 && !finished) {
            try {
                val requestFactory = RequestFactory()
                val call = requestFactory.createPinnedRequest(currentRoot, context)

                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        e.printStackTrace()
                        call.cancel()
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // success holds the latest HTTP outcome. A reply outside 2xx closes the
                        // response and leaves finished false.
                        success = response.isSuccessful
                        if(success) {
                            val responseStr = response.body!!.string()
                            try {
                                val jsonObject = JSONObject(responseStr)
                                apiWebsite = jsonObject.getString("api_website")
                                website = jsonObject.getString("website")
                                finished = true
                                api.saveUserInfo(context, username, website, apiWebsite)
                            } catch(e: Exception) {
                                e.printStackTrace()
                            }
                        } else response.close()
                    }
                })
            } catch (e: Exception) {
                Log.e("RootApi", "Request is not successful - $retryCount")
            } finally {
                // finally advances the counter even when building the call throws. A count of 1
                // switches to the secondary root, 2 switches to the tertiary root, and 3 ends the
                // loop.
                retryCount++
                when {
                    retryCount == 1 -> currentRoot = ROOT_SECONDARY
                    retryCount == 2 -> currentRoot = ROOT_TERTIARY
                }
            }
        }
    }
}
