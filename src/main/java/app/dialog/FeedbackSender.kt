/*
 * Posts the user's feedback message, with uid, token, a fixed client type and a fixed version, to
 * the feedback endpoint under the given API base URL. The call is asynchronous, and
 * FeedbackCallback handles the reply.
 */
package app.dialog

import android.content.Context

import app.account.RequestFactory

import java.util.HashMap

class FeedbackSender {

    fun sendFeedback(context: Context, message: String, api_website: String, uid : String, token: String) {
        val requestFactory = RequestFactory()
        val localParameters: MutableMap<String, String> = HashMap()
        localParameters["uid"] = uid
        localParameters["token"] = token
        localParameters["message"] = message
        localParameters["client_type"] = "Android"
        localParameters["version"] = "1.0.1"

        requestFactory.postRequest(localParameters, api_website + "/Api/User/feedback")
            .enqueue(FeedbackCallback(context))
    }
}
