/*
 * Builds a feedback entry dialog entirely in its constructor. A cancel button dismisses it. A
 * submit button reads the stored user id, token and API site, then either shows a toast when the
 * input is blank or hands the text to FeedbackSender and closes. The preferences are read again on
 * every submit, so nothing is cached between taps.
 */
package com.selnovik.speed.loading

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import app.dialog.FeedbackSender
import app.toast.ToastHelper
import app.account.UserPrefs
import com.selnovik.speed.R

class feedBack_dialog : Dialog {


    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
        init()
    }

    /**
     * Called from the constructor, so the content and listeners are in place as soon as the dialog
     * object exists, before show() is called.
     */
    fun init() {
        setContentView(LayoutInflater.from(context).inflate(R.layout.feedback_dialog, null))
        val editText = findViewById<EditText>(R.id.editbox)
        val btnOK = findViewById<TextView>(R.id.btn_submit)
        val closeView = findViewById<TextView>(R.id.btn_cancel)
        window!!.setGravity(Gravity.CENTER)
        this.setCanceledOnTouchOutside(true)
        this.setCancelable(true)
        val lp = window!!.attributes
        window!!.attributes = lp

        closeView.setOnClickListener { dismiss() }

        btnOK.setOnClickListener {
            val inputText = findViewById<EditText>(R.id.editbox)
            val userPrefs = UserPrefs()
            val userId = userPrefs.getString(context, "uid")
            val userToken: String = userPrefs.getString(context, "token")
            val website: String = userPrefs.getString(context, "api_website")
            val contents = inputText.text.toString()
            // only the emptiness check ignores surrounding whitespace; the text is sent as typed
            if (contents.trim { it <= ' ' }.isEmpty()) {
                ToastHelper().showToast(context, "输入内容为空，请重新输入！")
            } else {
                FeedbackSender().sendFeedback(context, contents, website, userId, userToken)
                dismiss()
            }
        }
    }
}
