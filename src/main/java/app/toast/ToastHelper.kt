/*
 * Shows a short toast with the given message.
 */
package app.toast

import android.content.Context
import android.widget.Toast

class ToastHelper {
    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
