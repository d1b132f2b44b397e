package com.selnovik.speed

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.language.LanguageManager

/**
 * The app's AppCompat screen. Like Login, it wraps its base context with LanguageManager, so a
 * language picked in the profile applies when the screen is recreated.
 */
open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }
}
