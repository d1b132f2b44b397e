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
import l.e_2
import l.q_2
import l.w
import l.z

class RequestFactory {

    object AcceptAllHostnameVerifier : HostnameVerifier {
        override fun verify(s: String, sslSession: SSLSession): Boolean = true
    }

    fun createRequest(target: String, context: Context): e_2 {
        val client = w.b().b(1, TimeUnit.SECONDS).d(1, TimeUnit.SECONDS).a()
        val request = z.a().h(target).b().a()
        return client.r(request)
    }

    fun createPinnedRequest(target: String, context: Context): e_2 {
        val client: w
        var createdContext: SSLContext? = null
        var trustManagerFactory: TrustManagerFactory? = null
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
            keyStore.load(null, null)
            keyStore.setCertificateEntry("ca", ca)

            // Create a TrustManager that trusts the CAs in our KeyStore
            val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
            trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
            trustManagerFactory!!.init(keyStore)

            // Create an SSLContext that uses our TrustManager
            createdContext = SSLContext.getInstance("TLS")
            createdContext!!.init(null, trustManagerFactory.trustManagers, null)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("mkcall", e.toString())
        }

        client = w.b().e(createdContext!!.socketFactory, trustManagerFactory!!.trustManagers[0] as X509TrustManager).c(AcceptAllHostnameVerifier).b(5, TimeUnit.SECONDS).d(5, TimeUnit.SECONDS).a()

        val request = z.a().h(target).b().a()
        return client.r(request)
    }

    fun loginRequest(post: HashMap<String, String>, apiWebsite: String): e_2 {
        val client = w()
        val builder = q_2.a()

        for (key in post.keys) {
            val value = post[key]!!
            builder.a(key, value)
        }

        val formBody = builder.b()


        val request = z.a().h(apiWebsite + "/Api/Auth/login").f(formBody).a()
        return client.r(request)
    }
}
