/*
 * Checks UpdateChecker against the version code the shared ApiServer reports. check opens a bare
 * Activity, sets the served code, starts a check, and waits, by reading the checker's private
 * versionCode field, until the reply has been read. A code of 522 shows nothing. A higher code
 * shows a single AlertDialog whose positive button downloads app.apk into the external files
 * folder, or shows a Download failed toast when the file can't be written. Both tests put the
 * served code back to 522 in finally, because the server outlives each test.
 */
package com.selnovik.speed

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import app.update.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile

/** CheckWGVersion above 522 opens the update dialog, which downloads the APK. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private fun check(server: server.ApiServer, version: Int): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        server.versionCode = version
        val checker = UpdateChecker()
        checker.checkUpdate(activity, server.apiUrl)
        // The checker keeps the answer's versionCode once the reply has been read.
        val answer = UpdateChecker::class.java.getDeclaredField("versionCode").apply { isAccessible = true }
        // Compared as text because the field holds the reply's value as a String.
        waitFor("the version answer") { answer.get(checker) == version.toString() }
        return activity
    }

    private fun dialog(): AlertDialog {
        waitFor("the update dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun newerVersionOpensDialogThatDownloadsApkAndSameVersionDoesNot() {
        val server = Stand.prepare()
        try {
            // 522 matches the app, so no dialog opens; the later count of 1 covers both checks.
            check(server, 522)
            val activity = check(server, 523)
            val dialog = dialog()
            assertEquals(1, ShadowDialog.getShownDialogs().size)
            assertEquals("New version", shadowOf(dialog).title.toString())
            assertEquals("Faster connections<br>Bug fixes", shadowOf(dialog).message.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val apk = File(activity.getExternalFilesDir(null), "app.apk")
            waitFor("the APK") {
                // runCatching because the file may be missing or half written while the download
                // runs; the wait ends when the zip's entry holds the expected text.
                runCatching { ZipFile(apk).use { it.getInputStream(it.getEntry("stand-in.txt")).reader().readText() } }
                    .getOrNull() == "Stand-in APK, version 1.0.6 (523)\n"
            }
        } finally {
            // The server is shared by all tests, and openMain relies on 522 to keep the update
            // dialog away.
            server.versionCode = 522
        }
    }

    @Test
    fun failedDownloadShowsDownError() {
        val server = Stand.prepare()
        try {
            // Any code above 522 opens the dialog.
            val activity = check(server, 600)
            // A folder where the APK should go: the download can't be saved.
            File(activity.getExternalFilesDir(null), "app.apk").mkdirs()
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("the error toast") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Download failed", ShadowToast.getTextOfLatestToast())
        } finally {
            server.versionCode = 522
        }
    }
}
