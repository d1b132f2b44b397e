/*
 * Builds OkHttp calls that the caller still has to execute: a plain GET with one-second timeouts,
 * a GET whose TLS trust comes from a single certificate bundled as a raw resource, and a
 * form-encoded POST. Each method creates its own OkHttpClient, so no client, connection pool or
 * other state is shared between calls. The pinned variant also reads the "user" shared
 * preferences, the store UserPrefs writes, to choose its URL.
 */
package app.account

import android.content.Context
import android.util.Log
import com.selnovik.speed.R
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class RequestFactory {

    /**
     * Returns true for every host name and session, so on pinned calls the host name is never
     * compared with the certificate.
     */
    object AcceptAllHostnameVerifier : HostnameVerifier {
        override fun verify(s: String, sslSession: SSLSession): Boolean = true
    }

    /**
     * Connect and read timeouts of one second each make a slow server fail the call quickly.
     */
    fun createRequest(target: String, context: Context): Call {
        val client = OkHttpClient.Builder().connectTimeout(1, TimeUnit.SECONDS).readTimeout(1, TimeUnit.SECONDS).build()
        val request = Request.Builder().url(target).get().build()
        return client.newCall(request)
    }

    fun createPinnedRequest(target: String, context: Context): Call {
        val client: OkHttpClient
        var createdContext: SSLContext? = null
        var trustManagerFactory: TrustManagerFactory? = null
        // If any step here throws, the exception is only logged and createdContext or
        // trustManagerFactory stays null, so the non-null assertions when building the client then
        // throw NullPointerException.
        try {
            // Load CA certificate
            val cf = CertificateFactory.getInstance("X.509")
            val caInput = context.resources.openRawResource(R.raw.selnovik)
            val ca: java.security.cert.Certificate
            ca = cf.generateCertificate(caInput)
            caInput.close()

            // Create a KeyStore containing our trusted CAs
            val keyStoreType = KeyStore.getDefaultType()
            val keyStore = KeyStore.getInstance(keyStoreType)
            // Loading with a null stream and password gives an empty key store, so the bundled
            // certificate becomes its only trusted entry.
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", ca)

            // Create a TrustManager that trusts the CAs in our KeyStore
            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
            trustManagerFactory!!.init(keyStore)

            // Create an SSLContext that uses our TrustManager
            createdContext = SSLContext.getInstance("TLS")
            // Null key managers means no client certificate is offered, and a null random source
            // means the default one is used.
            createdContext!!.init(null, trustManagerFactory.trustManagers, null)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("mkcall", e.toString())
        }

        // Only the first trust manager is passed, cast to X509TrustManager, and timeouts here are
        // five seconds.
        client = OkHttpClient.Builder().sslSocketFactory(createdContext!!.socketFactory, trustManagerFactory!!.trustManagers[0] as X509TrustManager).hostnameVerifier(AcceptAllHostnameVerifier).connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build()

        // The "user" preference root_url, when set, stands in for the fixed root addresses
        val rootUrl = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("root_url", "")!!
        // An empty root_url keeps target, while any other value replaces target entirely rather
        // than being joined to it.
        val request = Request.Builder().url(if (rootUrl.isEmpty()) target else rootUrl).get().build()
        return client.newCall(request)
    }

    /**
     * Each call builds a default OkHttpClient, so default timeouts and the platform trust store
     * apply, without the pinned certificate.
     */
    fun postRequest(post: Map<String, String>, url: String): Call {
        val client = OkHttpClient()
        val builder = FormBody.Builder()

        // Every map entry becomes one form field, in the map's iteration order.
        for (key in post.keys) {
            val value = post[key]!!
            builder.add(key, value)
        }

        val formBody = builder.build()


        val request = Request.Builder().url(url).post(formBody).build()
        return client.newCall(request)
    }
}
