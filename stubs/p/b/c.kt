// Stands in for the update library's updater (p.b.c): shows the update dialog
// and downloads the APK with OkHttp, reporting to the listener on the main thread.
package p.b

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import j.d_2 as Listener
import k.a as Look
import k.b as Options

/**
 * The setters only store their values. k moves itself to the main thread if needed and shows an
 * OK/Cancel dialog on UpdaterProvider's screen. OK downloads the URL with OkHttp into
 * options.folder or filesDir, and progress, finish and failure are posted to the listener on the
 * main thread.
 */
class c {
    private var url: String? = null
    private var title: String? = null
    private var content: String? = null
    private var options: Options? = null
    private var look: Look? = null
    private var listener: Listener? = null
    private val main = Handler(Looper.getMainLooper())

    fun a(url: String) { this.url = url }
    fun n(title: String) { this.title = title }
    fun m(content: String) { this.content = content }
    fun l(options: Options) { this.options = options }
    fun j(look: Look) { this.look = look }
    fun i(listener: Listener) { this.listener = listener }

    /** Shows the update dialog on the current Activity. */
    fun k() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post { k() }
            return
        }
        val activity = UpdaterProvider.activity ?: return
        if (activity.isFinishing) return
        val app = activity.applicationContext
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(content)
            .setPositiveButton(android.R.string.ok) { _, _ -> download(app) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun download(context: Context) {
        listener?.a()
        val request = try {
            Request.Builder().url(url.orEmpty()).build()
        } catch (e: IllegalArgumentException) {
            failed(context, e)
            return
        }
        val dir = File(options?.folder ?: context.filesDir.path)
        val name = request.url.pathSegments.lastOrNull { it.isNotEmpty() } ?: "update.apk"
        val file = File(dir, name)
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = failed(context, e)

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use { save(it, dir, file) }
                    main.post { listener?.onFinish() }
                } catch (e: Exception) {
                    file.delete()
                    failed(context, e)
                }
            }
        })
    }

    private fun save(response: Response, dir: File, file: File) {
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        val body = response.body ?: throw IOException("Empty body")
        val total = body.contentLength()
        dir.mkdirs()
        var done = 0L
        var last = -1
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    done += n
                    if (total > 0) {
                        val percent = (done * 100 / total).toInt()
                        // Posts a percent only when it changes: of 1,000,000 bytes, the first
                        // 8192-byte read gives 0 and the second gives 1.
                        if (percent != last) {
                            last = percent
                            main.post { listener?.c(percent) }
                        }
                    }
                }
            }
        }
        if (total <= 0) main.post { listener?.c(100) }
    }

    private fun failed(context: Context, e: Throwable) {
        main.post {
            listener?.b(e)
            look?.failedText?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
        }
    }
}
