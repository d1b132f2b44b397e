package app.dialog

import android.content.Context

import app.account.AccountManager

import com.selnovik.speed.R

import java.io.IOException

import okhttp3.Response
import okhttp3.Call
import okhttp3.Callback

internal class FeedbackCallback(private val context: Context): Callback {

    /**
     * A toast appears only when response.code equals 200. Every other outcome, including onFailure, shows
     * nothing.
     */
    override fun onResponse(call: Call, response: Response) {
        if (response.code == 200) {
            AccountManager.showToast(context, context.getString(R.string.feedback_successfully))
        }
    }

    override fun onFailure(call: Call, e: IOException) {
    }
}
