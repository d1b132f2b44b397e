package app.dialog

import android.content.Context

import app.account.AccountManager

import com.paymentwall.pwunifiedsdk.R

import java.io.IOException

import l.b0
import l.e_2
import l.f_2

internal class FeedbackCallback(private val context: Context): f_2 {

    /**
     * A toast appears only when response.e() equals 200. Every other outcome, including b, shows
     * nothing.
     */
    override fun a(call: e_2, response: b0) {
        if (response.e() == 200) {
            AccountManager.toastHelper.showToast(context, context.getString(R.string.feedback_successfully))
        }
    }

    override fun b(call: e_2, e: IOException) {
    }
}
