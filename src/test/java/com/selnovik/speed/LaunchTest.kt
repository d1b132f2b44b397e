/*
 * Starts whichever activity the manifest marks as launcher, with saved credentials and the logout
 * flag set. It checks that the fields are filled and that the root lookup stores the Stand
 * server's addresses in the "user" preferences. It then lays the window out at 720 by 1280, draws
 * it with native graphics and writes target/login.png.
 */
package com.selnovik.speed

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import app.account.XmlStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start: the manifest's launcher activity opens on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @Test
    fun launcherShowsSavedCredentialsAndSavesRootAddresses() {
        val server = Stand.prepare()
        val app = Stand.app()
        XmlStorage.saveCredentials(app, "saved@example.com", "secret")
        // The logout flag stops the screen from logging in with the saved credentials.
        app.getSharedPreferences("logout", 0).edit().putString("logout", "logout").commit()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()

        assertEquals("saved@example.com", activity.findViewById<EditText>(R.id.et_username).text.toString())
        assertEquals("secret", activity.findViewById<EditText>(R.id.et_password).text.toString())
        val user = app.getSharedPreferences("user", 0)
        waitFor("the root lookup") { user.getString("api_website", "") == server.apiUrl }
        // The stored website ends with a slash, while api_website does not.
        assertEquals(server.apiUrl + "/", user.getString("website", ""))

        val view = activity.window.decorView
        // Measuring and laying out by hand gives the decor view a size, since no screen drives
        // layout here.
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/login.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
