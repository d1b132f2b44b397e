/*
 * Validates a sign-up form and passes the credentials to RootLoginApi. Tapping the confirm button
 * reads three text fields and trims them. It stops with a toast at the first empty email or
 * password, then either reports a password mismatch or calls login with the "reg" mode and two
 * addresses read from the "user" preferences. The cancel button only closes the screen.
 */
package com.selnovik.speed

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import app.account.RootLoginApi

class RegisterActivity : Activity() {

    private lateinit var  registerButton:Button
    private lateinit var  CancelRegisterButton:Button

    /**
     * Reads a string from the private "user" preferences; a missing key yields the default empty
     * string.
     */
    private fun GetUserInfo(key: String): String {
        val SP: SharedPreferences = getSharedPreferences("user", Context.MODE_PRIVATE)
        return SP.getString(key, "").toString()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        registerButton=findViewById<Button>(R.id.loginButton)
        CancelRegisterButton=findViewById<Button>(R.id.cancelLoginButton)

        registerButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                val email_et =  findViewById<EditText>(R.id.et_email)
                val password_et =  findViewById<EditText>(R.id.et_password)
                val confirm_et = findViewById<EditText>(R.id.confirmPassword)

                val email :String= email_et.text.toString().trim { it <= ' ' }
                val password :String= password_et.text.toString().trim { it <= ' ' }
                val confirmPassword :String= confirm_et.text.toString().trim { it <= ' ' }

                if(email.length==0){
                    Toast.makeText(this@RegisterActivity,"邮箱不能为空", Toast.LENGTH_SHORT).show()
                    return
                }

                if(password.length==0){
                    Toast.makeText(this@RegisterActivity,"密码不能为空",Toast.LENGTH_SHORT).show()
                    return
                }

                // An empty confirmation with a non-empty password lands in this branch as a
                // mismatch, because only email and password are checked for emptiness.
                if(password!=confirmPassword){
                    Toast.makeText(this@RegisterActivity,"两次输入的密码不一致",Toast.LENGTH_SHORT).show()
                }else{
                    val api =RootLoginApi()
                    api.login(
                        email,
                        password, "reg",
                        GetUserInfo("website"),
                        GetUserInfo("api_website"),
                        this@RegisterActivity
                    )
                }

            }
        })

        CancelRegisterButton.setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // Closes the activity without keeping anything typed into the fields.
                this@RegisterActivity.finish()

            }
        })
    }

}
