/*
 * Shows a full-screen help dialog with no title bar. Its OK button opens the FindPasswd activity
 * with the stored "website" preference passed as the "webSite" extra. Its feedback link opens a
 * new feedBack_dialog on top of this one. The views are set up in onCreate, so they exist only
 * once the dialog is first shown.
 */
package com.selnovik.speed.loading

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import app.account.UserPrefs
import com.selnovik.speed.FindPasswd
import com.selnovik.speed.R

class help_dialog : Dialog {

    constructor(context: Context) : super(context) {
        // The no-title feature must be requested before setContentView runs in onCreate; Android
        // rejects a feature request made after content is set.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
    }

    private var alertDialog : AlertDialog? = null
    private var layoutDialog:Dialog? = null
    private var select_mode: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_dialog)
        val btnOK = findViewById<TextView>(R.id.btn_ok)
        val thisView = findViewById<TextView>(R.id.feedback)
        val closeView = findViewById<TextView>(R.id.btn_close)
        window!!.setGravity(Gravity.CENTER)
        this.setCanceledOnTouchOutside(true)
        this.setCancelable(true)
        val lp = window!!.attributes
        // Both dimensions are widened to MATCH_PARENT and then written back with the attributes
        // setter, which is what applies the change to the window.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        window!!.attributes = lp

        closeView.setOnClickListener { dismiss() }

        btnOK.setOnClickListener {
            val userPrefs = UserPrefs()
            val urlWebSite = userPrefs.getString(context, "website")
            val intent = Intent(context, FindPasswd::class.java)
            intent.putExtra("webSite", urlWebSite)
            context.startActivity(intent)
        }

        thisView.setOnClickListener {
            feedBack_dialog(context, R.style.MyDialog).show()
        }
    }

    /**
     * This constructor does not request FEATURE_NO_TITLE, so whether a title bar appears is left
     * to the given theme.
     */
    constructor(context: Context, themeResId: Int) : super(context, themeResId)
}
