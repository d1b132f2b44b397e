/*
 * Shows a full-screen profile dialog built in its constructor. It loads row 1 of the ApiConf table
 * into usersMap, then fills in the email, an HTML-styled app version, and either a VIP expiry date
 * or a non-VIP tip. It also wires buttons for logout, password recovery, feedback and language
 * change. The caller's Timer is cancelled by both logout and the language switch. The context must
 * be a BaseActivity, since the handlers cast it to recreate, start screens in or finish the host.
 */
package com.selnovik.speed.loading

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.database.DatabaseManager
import app.language.LanguageManager
import app.dialog.AppSettings
import app.account.UserPrefs
import com.selnovik.speed.BaseActivity
import com.selnovik.speed.FindPasswd
import com.selnovik.speed.R
import com.selnovik.speed.paymentwall.PayGoodsActivity
import java.util.HashMap
import java.util.Timer

class profile_dialog : Dialog {

    /**
     * Holds the same context given to Dialog, kept so the click handlers can cast it to the host
     * activity.
     */
    private val mContext: Context
    /**
     * Keys are the selected columns (uuid, token, email, api_website, vip, expiration); the map
     * stays null if the query throws.
     */
    private var usersMap: HashMap<String, String>? = null
    /**
     * Set to null after the language switch cancels it, so a later switch skips the cancel.
     */
    private var timer: Timer? = null

    constructor(context: Context,themeResId: Int,timer: Timer) : super(context, themeResId) {
        mContext = context
        this.timer = timer
        init()
    }

    /**
     * Index 0 maps to "en" and index 1 to "zh". Either choice applies the locale and recreates the
     * activity, saves the choice through AppSettings, cancels and purges the timer, and dismisses
     * this profile dialog. The chooser itself is dismissed on any tap. Passing -1 as the checked
     * item means no entry starts selected.
     */
    private fun ShowChangeLanguageDialog() {
        val items = arrayOf("English", "中文")
        val builder: AlertDialog.Builder = AlertDialog.Builder(mContext)
        builder.setTitle(R.string.language)
            .setSingleChoiceItems(
                items,
                -1
            ) { dialog, which ->
                if (which == 0) {
                    setNewLocale(mContext as BaseActivity, "en")
                    AppSettings.setLanguage(this.mContext, "en")
                    if (timer != null) {
                        timer!!.cancel()
                        timer!!.purge()
                        timer = null
                    }
                    dismiss()

                }

                if (which == 1) {
                    setNewLocale(mContext as BaseActivity, "zh")
                    AppSettings.setLanguage(this.mContext, "zh")
                    if (timer != null) {
                        timer!!.cancel()
                        timer!!.purge()
                        timer = null
                    }
                    dismiss()

                }

                dialog.dismiss()
            }
        val mAlertDialog: AlertDialog = builder.create()
        mAlertDialog.show()
    }


    /**
     * recreate() rebuilds the activity so its resources reload under the language LanguageManager
     * has just set.
     */
    private fun setNewLocale(mContext: AppCompatActivity, language: String) {
        LanguageManager.setLanguage(mContext, language)
        mContext.recreate()
    }

    private fun init() {
        setContentView(LayoutInflater.from(context).inflate(R.layout.profile_dialog, null))

        val mbase = DatabaseManager.obtain(mContext)

        try {
            //初始化Map参数
            val sql = "select uuid,token,email,api_website,vip,expiration from ApiConf where id=1"
            usersMap = mbase.queryApiConfig(sql, null)
        }catch (e:Exception){

        }

        val email = findViewById<TextView>(R.id.show_email)
        val closeView = findViewById<TextView>(R.id.btn_close_profile)
        val feedback = findViewById<TextView>(R.id.feedback)
        val version = findViewById<TextView>(R.id.app_version)
        val btnOK = findViewById<TextView>(R.id.btn_ok)
        val vip = findViewById<TextView>(R.id.profile_vip)
        val language = findViewById<TextView>(R.id.language)
        email.text = usersMap!!["email"]
        // The version label is HTML so the number after the localized prefix renders in a font
        // color. API 24 (N) and later use fromHtml with FROM_HTML_MODE_LEGACY; older releases use
        // the one-argument form.
        val appVersion = context.getString(R.string.version) + "<font color='#EA4E3D'>1.0.5</font>"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            version.setText(Html.fromHtml(appVersion, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
        } else {
            version.setText(Html.fromHtml(appVersion), TextView.BufferType.SPANNABLE)
        }
        try {

            val VipFlag = usersMap!!["vip"]
            // Only the exact string "1" counts as VIP. For example, vip "1" with expiration "X"
            // shows the expiry prefix followed by a colored "X". Null, "0" or any other value
            // takes the non-VIP branch, which also makes the tip open PayGoodsActivity on tap.
            if (VipFlag == "1") {
                val expirationDate = context.getString(R.string.expiration_date) + "<font color='#F09A37'>" + usersMap!!["expiration"] + "</font>"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    vip.setText(Html.fromHtml(expirationDate, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
                } else {
                    vip.setText(Html.fromHtml(expirationDate), TextView.BufferType.SPANNABLE)
                }

            } else {
                val light_vip = context.getString(R.string.NotVipTip)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    vip.setText(Html.fromHtml(light_vip, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE)
                } else {
                    vip.setText(Html.fromHtml(light_vip), TextView.BufferType.SPANNABLE)
                }
                vip.setOnClickListener {
                    val intent = Intent(mContext, PayGoodsActivity::class.java)
                    (mContext as Activity).startActivity(intent)
                }
            }
        } catch (e: Exception) {
            // Errors while building the VIP line are only logged under the "Profile" tag, and the
            // rest of the setup still runs.
            Log.e("Profile",e.toString())
        }
        val btnLogout = findViewById<TextView>(R.id.btn_logout)
        window!!.setGravity(Gravity.CENTER)
        this.setCanceledOnTouchOutside(true)
        this.setCancelable(true)
        val lp = window!!.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT

        window!!.attributes = lp

        btnLogout.setOnClickListener {
            // The timer is cancelled and this dialog dismissed before the host is touched. The
            // check below reads the host activity's own views, so the host layout must contain
            // statusText and ConnButton.
            timer!!.cancel()
            dismiss()

            // If the status reads as connected, a tap on the connect button disconnects
            // before the activity finishes.
            val switchOn = (mContext as Activity).findViewById<TextView>(R.id.statusText)
            val switchOnStatus = switchOn.text.toString()
            if (switchOnStatus == context.getString(R.string.connected)) {
                (mContext as Activity).findViewById<View>(R.id.ConnButton).performClick()
            }

            (mContext as Activity).finish()
        }

        closeView.setOnClickListener { dismiss() }

        // Same behavior as the help dialog's OK button: opens FindPasswd with the stored "website"
        // preference as the "webSite" extra.
        btnOK.setOnClickListener {
            val userPrefs = UserPrefs()
            val urlWebSite = userPrefs.getString(mContext, "website")
            val intent = Intent(mContext, FindPasswd::class.java)
            intent.putExtra("webSite", urlWebSite)
            mContext.startActivity(intent)
        }

        feedback.setOnClickListener {
            // Opens a separate feedback dialog with the MyDialog style on top; this profile dialog
            // stays open beneath it.
            feedBack_dialog(mContext, R.style.MyDialog).show()
        }

        language.setOnClickListener {
            ShowChangeLanguageDialog()
        }

    }
}
