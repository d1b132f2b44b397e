package com.selnovik.speed.loading

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * The loading dialog shown while a request runs. Dialog.dismiss posts itself to the dialog's
 * thread, so OkHttp's callback thread may call it.
 */
class Logging(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
