/*
 * Shows dialogs over a Robolectric activity and checks which views DialogBuilder makes visible for
 * each mix of title, message and buttons, and what text it falls back to. It also checks that each
 * button runs its callback while the dialog is still showing and then dismisses it.
 * ConfirmDialog's ok and cancel buttons are checked the same way.
 */
package com.selnovik.speed

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.TextView
import app.dialog.DialogBuilder
import com.selnovik.speed.loading.ConfirmDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** DialogBuilder's title and button branches, and ConfirmDialog's callbacks. */
@RunWith(RobolectricTestRunner::class)
class DialogRulesTest {
    /**
     * Built through setup, so the activity is resumed and can host dialogs.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Applies the given setters to a freshly built dialog, shows it, and returns the dialog
     * Robolectric last recorded as shown.
     */
    private fun show(setup: DialogBuilder.() -> Unit): Dialog {
        DialogBuilder(activity).build().apply(setup).show()
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun dialogBuilderShowsTheButtonsAndTitleItWasGiven() {
        val bare = show { }
        // With nothing set, the title carries an error text, and confirm, labelled Confirm, is the
        // only button shown.
        assertEquals("Dialog error: nothing to show", bare.text(R.id.menu_title_text_view))
        assertEquals("Confirm", bare.text(R.id.menu_confirm_text_view))
        assertEquals(listOf(true, false), listOf(bare.visible(R.id.menu_confirm_linear_layout), bare.visible(R.id.menu_cancel_linear_layout)))
        // Confirm with no callback still dismisses the dialog.
        bare.findViewById<View>(R.id.menu_confirm_text_view).performClick()
        assertFalse(bare.isShowing)

        val events = mutableListOf<String>()
        lateinit var both: Dialog
        both = show {
            // An empty title is hidden, and an empty message is replaced by "No content".
            setTitle("")
            setMessage("")
            // The lambda reads both.isShowing at click time, after the assignment has finished, so
            // it records whether the callback ran before dismissal.
            setConfirmButton("Yes") { events += "confirm while showing=${both.isShowing}" }
            setCancelButton("No") { }
        }
        assertFalse(both.visible(R.id.menu_title_text_view))
        assertEquals("No content", both.text(R.id.menu_message_text_view))
        // With both buttons present, the vertical divider between them shows too.
        assertEquals(listOf(true, true, true), listOf(R.id.menu_confirm_linear_layout, R.id.menu_cancel_linear_layout,
            R.id.menu_vertical_divider_image_view).map { both.visible(it) })
        both.findViewById<View>(R.id.menu_confirm_text_view).performClick()
        assertEquals(listOf("confirm while showing=true"), events)
        assertFalse(both.isShowing)

        // Only a cancel button is set, so confirm and the divider are hidden. With no message set,
        // the message view is hidden while the title shows.
        val cancelOnly = show { setTitle("Exit"); setCancelButton("No") { events += "cancel" } }
        assertEquals(listOf(false, true, false), listOf(R.id.menu_confirm_linear_layout, R.id.menu_cancel_linear_layout,
            R.id.menu_vertical_divider_image_view).map { cancelOnly.visible(it) })
        assertEquals(listOf(true, false), listOf(cancelOnly.visible(R.id.menu_title_text_view), cancelOnly.visible(R.id.menu_message_text_view)))
        assertEquals("Exit", cancelOnly.text(R.id.menu_title_text_view))
        cancelOnly.findViewById<View>(R.id.menu_cancel_text_view).performClick()
        assertEquals("cancel", events.last())
        assertFalse(cancelOnly.isShowing)
    }

    @Test
    fun confirmDialogCallsBackThenDismisses() {
        val events = mutableListOf<String>()
        // A fresh dialog is opened for each button, because each click dismisses its dialog.
        fun open() = ConfirmDialog(activity).apply {
            setMsg("Account registered.")
            setClickListener(object : ConfirmDialog.ConfirmCallback {
                override fun onConfirm() { events += "confirm while showing=$isShowing" }
                override fun cancel() { events += "cancel while showing=$isShowing" }
            })
            show()
        }
        val first = open()
        assertEquals("Account registered.", first.text(R.id.tv_msg))
        first.findViewById<View>(R.id.btn_ok).performClick()
        assertFalse(first.isShowing)
        val second = open()
        second.findViewById<View>(R.id.btn_cancel).performClick()
        assertFalse(second.isShowing)
        // Both callbacks ran while their dialog was still open.
        assertEquals(listOf("confirm while showing=true", "cancel while showing=true"), events)
    }
}
