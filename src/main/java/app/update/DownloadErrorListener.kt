/*
 * Implements d_2 and ignores every callback except b. On b it passes the localized downError
 * string to the builder.
 */
package app.update

import android.content.Context
import com.selnovik.speed.R
import j.d_2

class DownloadErrorListener(
    private val builder: k.a,
    private val context: Context
) : d_2 {

    override fun a() {}

    override fun c(i: Int) {}

    override fun onFinish() {}

    /**
     * The throwable is not used, so every failure gives the same message.
     */
    override fun b(e: Throwable) {
            val errorMessage = context.getString(R.string.downError)
            builder.z(errorMessage)

    }
}
