/*
 * Runs the login screen. On creation it fills the username and password fields from stored
 * credentials and logs in automatically unless the "logout" preference holds "logout"; after that
 * check it stores "login". Each login passes both fields and the "website" and "api_website"
 * values from the "user" preferences to RootLoginApi. A returned activity result or a locale
 * change sets "logout" first, so the recreated screen waits for the user instead of logging in
 * again.
 */
package com.selnovik.speed.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import android.widget.ToggleButton
import app.account.RequestCodes
import app.account.RootApi
import app.account.RootLoginApi
import app.account.XmlStorage
import app.dialog.DialogBuilder
import app.language.LanguageManager
import com.selnovik.speed.R
import com.selnovik.speed.RegisterActivity
import com.selnovik.speed.loading.Logging

class Login : Activity() {
    lateinit var logging: Logging
    private var et_username: EditText? = null
    private var et_password: EditText? = null
    private var bt_log: Button? = null
    private var getApi = false

    /**
     * Reads a value from the "user" preferences; a missing key yields "" rather than null, so
     * RootLoginApi gets empty site values when nothing is stored.
     */
    private fun GetUserInfo(str: String): String? {
        return getSharedPreferences("user", Context.MODE_PRIVATE).getString(str, "")
    }

    private fun readData(): String? {
        return getSharedPreferences("logout", Context.MODE_PRIVATE).getString("logout", "")
    }

    /**
     * apply() writes to disk in the background, but readData sees the new value at once, which the
     * recreated onCreate relies on.
     */
    private fun saveData(str: String) {
        val edit = getSharedPreferences("logout", Context.MODE_PRIVATE).edit()
        edit.putString("logout", str)
        edit.apply()
    }

    /**
     * Setting "logout" before recreate() stops the new instance from logging in automatically. The
     * wrapped context returned here is discarded; the locale takes effect through
     * attachBaseContext when the activity is recreated.
     */
    private fun setNewLocale(context: Context) {
        saveData("logout")
        LanguageManager.wrapContext(context)
        recreate()
    }

    /**
     * Wrapping the base context applies the LanguageManager locale to every resource lookup,
     * including the getString messages below.
     */
    public override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    /**
     * Needs onCreate to have bound both fields, or the !! calls throw. Empty input only shows a
     * toast. The "login" mode separates this request from the "findPwd" request.
     */
    fun login() {
        val username = et_username!!.text.toString()
        val password = et_password!!.text.toString()
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                RootLoginApi().login(username, password, "login", GetUserInfo("website"), GetUserInfo("api_website"), this)
            } else {
                Toast.makeText(this, getString(R.string.will_send_data), Toast.LENGTH_SHORT).show()
                finish()
            }
        } else {
            Toast.makeText(this, getString(R.string.er_password_username_null), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Every result sets the "logout" flag. Only the matching request code recreates the screen
     * with the new locale.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        saveData("logout")
        if (requestCode == RequestCodes.requestCode) {
            setNewLocale(this)
        }
    }

    /**
     * Back press asks for confirmation. Only the confirm button finishes the screen, and cancel
     * just closes the dialog.
     */
    override fun onBackPressed() {
        val dialog = DialogBuilder(this)
        dialog.build()
        dialog.setTitle("")
        dialog.setIcon(R.mipmap.ic_launcher)
        dialog.setMessage(getString(R.string.exit_login))
        dialog.setConfirmButton(getString(R.string.sure)) { finish() }
        dialog.setCancelButton(getString(R.string.cancel)) { }
        dialog.show()
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Avoid a second instance when the app is relaunched from the launcher
        if (!isTaskRoot) {
            val mainIntent = intent
            val action = mainIntent.action
            if (mainIntent.hasCategory("android.intent.category.LAUNCHER") && action == "android.intent.action.MAIN") {
                finish()
                return
            }
        }
        setContentView(R.layout.login_layout)
        et_username = findViewById<EditText>(R.id.et_username)
        et_password = findViewById<EditText>(R.id.et_password)
        bt_log = findViewById<Button>(R.id.bt_log)

        // A failure while loading credentials or logging in is printed and skipped, so the buttons
        // below are still wired up.
        try {
            XmlStorage.loadCredentials(this, et_username!!, et_password!!)
            // Log in automatically unless the user logged out
            if(readData() != "logout"){
                login()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Written after the check, so the next creation logs in automatically unless something
        // sets "logout" again.
        saveData("login")
        // Uses whatever the username field holds now, which is the loaded value, or empty if
        // loading failed.
        RootApi(this, et_username!!.text.toString()).requestRoot()
        bt_log?.setOnClickListener {
            login()
        }
        // Reuses the login call with empty credentials and the "findPwd" mode.
        findViewById<View>(R.id.tv_forget_pwd).setOnClickListener {
            RootLoginApi().login(
                "",
                "",
                "findPwd",
                GetUserInfo("website"),
                GetUserInfo("api_website"),
                this
            )
        }
        findViewById<View>(R.id.tv_new_account).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    RegisterActivity::class.java
                )
            )
        }
        val toggleButton = findViewById<ToggleButton>(R.id.eyes)
        // When checked, the password shows as plain text, and when unchecked it is masked again.
        // The eye icon follows the state.
        toggleButton.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                et_password!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                toggleButton.setBackgroundResource(R.drawable.ic_eye_on_24dp)
                return@setOnCheckedChangeListener
            }
            et_password!!.transformationMethod = PasswordTransformationMethod.getInstance()
            toggleButton.setBackgroundResource(R.drawable.ic_eye_off_24dp)
        }
    }

    companion object {
        private val root_url_00 = "https://203.0.113.10/root"
        private val root_url_01 = "https://203.0.113.11/root"
        private val root_url_02 = "https://203.0.113.12/root"
        private val tryCount = 0
        private val responseOK = false
        private val root_url = ""
        private val website: String? = null
        private val api_website: String? = null
    }
}
