/*
 * Stand-in for the app's API and root servers, which can't be had here: a small working server on
 * 127.0.0.1 (ephemeral ports) built on the JDK's HttpServer/HttpsServer.
 *
 * Root (HTTPS, certificate signed by the CA shipped as res/raw/selnovik): GET /root gives the API
 * addresses; tests may delay or fail its answers (rootReplies). API (HTTP): register, login,
 * getUserInfo, get_shop_item, getAllNodeList (XXTEA + Base64 with the token's key), feedback,
 * CheckWGVersion, /app.apk and /findPwd.html. Accounts,
 * tokens and feedback live in memory; version, shop items and nodes come from stubs/server/data.txt,
 * and the TLS key from stubs/server/server.p12 (password "selnovik-stand-in"), both resolved against
 * the working directory (the project root).
 *
 * Use: val server = ApiServer().start(); ... server.rootUrl / server.apiUrl ... (its threads are daemons).
 */
package server

import app.account.Xxtea
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ApiServer(
    private val dir: File = File("stubs/server"),
) {
    class Feedback(val uid: String, val message: String) {
        override fun toString() = "Feedback(uid=$uid, message=$message)"
    }

    private class Account(val uid: String, val email: String, val password: String) {
        @Volatile var level = 0
        @Volatile var expiration = ""
    }

    private val lines = File(dir, "data.txt").readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }.map { it.split("|") }
    private val version = lines.first { it[0] == "version" }
    private val shopItems = lines.filter { it[0] == "shop" }
        .map { mapOf("title" to it[1], "prices" to it[2], "iid" to it[3]) }
    private val nodes = lines.filter { it[0] == "node" }

    /** The versionCode CheckWGVersion reports; starts from data.txt, tests may change it. */
    @Volatile var versionCode: Int = version[3].toInt()

    /** How the next /root requests are answered, as (status, delay in ms); when empty, 200 at once. */
    val rootReplies: Queue<Pair<Int, Long>> = ConcurrentLinkedQueue()

    /** Feedback the app sent, in order. */
    val feedback: MutableList<Feedback> = CopyOnWriteArrayList()

    private val accounts = ConcurrentHashMap<String, Account>() // by email
    private val tokens = ConcurrentHashMap<String, Account>() // issued token -> account
    private val nextUid = AtomicInteger(1000)
    private val random = SecureRandom()

    lateinit var rootUrl: String // https://127.0.0.1:<rootPort>/root
        private set
    lateinit var apiUrl: String // http://127.0.0.1:<apiPort> (no trailing slash)
        private set

    /** Gives the account [email] a level (1 unlocks VIP nodes) and an expiration text. */
    fun setLevel(email: String, level: Int, expiration: String = "") {
        val account = accounts[email] ?: throw IllegalArgumentException("no account $email")
        account.level = level
        account.expiration = expiration
    }

    /** Registers an account directly, as the register call would (false if the email is taken). */
    fun addAccount(email: String, password: String): Boolean =
        accounts.putIfAbsent(email, Account(nextUid.incrementAndGet().toString(), email, password)) == null

    fun start(): ApiServer {
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-server").apply { isDaemon = true } }

        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = pool
        apiUrl = "http://127.0.0.1:${http.address.port}"
        http.handle("/Api/Auth/register") { register(it) }
        http.handle("/Api/Auth/login") { login(it) }
        http.handle("/Api/User/getUserInfo") { f -> user(f) { ok(mapOf("username" to it.email, "level" to it.level, "expiration" to it.expiration)) } }
        http.handle("/Api/User/get_shop_item") { f -> user(f) { ok(listOf(mapOf("item_list" to json(shopItems)))) } }
        http.handle("/Api/User/getAllNodeList") { f -> user(f) { ok(nodeList(it, f["token"]!!)) } }
        http.handle("/Api/User/feedback") { f ->
            user(f) { feedback.add(Feedback(it.uid, f["message"].orEmpty())); ok("Thanks for your feedback.") }
        }
        http.handle("/Api/Index/CheckWGVersion") {
            ok(mapOf("forceUpdate" to version[1], "updateUrl" to "$apiUrl/app.apk", "updateVersion" to version[2],
                "versionCode" to versionCode.toString(), "updateSize" to version[4], "updateInfo" to version[5]))
        }
        http.createContext("/app.apk") { reply(it, "application/vnd.android.package-archive", apk()) }
        http.createContext("/findPwd.html") {
            reply(it, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>Find password</title></head><body>" +
                "<h1>Find password</h1><form method=\"post\"><input name=\"email\" type=\"email\">" +
                "<button>Send reset mail</button></form></body></html>").toByteArray())
        }
        http.start()

        val keyStore = KeyStore.getInstance("PKCS12")
        File(dir, "server.p12").inputStream().use { keyStore.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, PASSWORD)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        https.executor = pool
        https.createContext("/root") {
            val (status, delay) = rootReplies.poll() ?: (200 to 0L)
            Thread.sleep(delay)
            reply(it, JSON, json(mapOf("api_website" to apiUrl, "website" to "$apiUrl/")).toByteArray(), status)
        }
        https.start()
        rootUrl = "https://127.0.0.1:${https.address.port}/root"
        return this
    }

    private fun register(f: Map<String, String>): String {
        val email = f["email"].orEmpty().trim()
        val password = f["password"].orEmpty()
        return when {
            email.isEmpty() || password.isEmpty() -> fail("Email and password are required.")
            !addAccount(email, password) -> fail("The email $email is already registered.<br>Please log in or use another email.")
            else -> ok("Account $email registered.<br>You can log in now.")
        }
    }

    private fun login(f: Map<String, String>): String {
        val account = accounts[f["email"].orEmpty().trim()]
        if (account == null || account.password != f["password"]) return fail("Wrong email or password.")
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = account
        return ok(mapOf("uid" to account.uid, "token" to token))
    }

    /** Runs [body] for the account whose uid and token the request carries, else answers an error. */
    private fun user(f: Map<String, String>, body: (Account) -> String): String {
        val account = tokens[f["token"].orEmpty()]
        return if (account != null && account.uid == f["uid"]) body(account) else fail("Please log in again.")
    }

    /** The node list for [account]: VIP node_conf only for level 1, XXTEA-encrypted with the token's key, Base64. */
    private fun nodeList(account: Account, token: String): String {
        val list = nodes.map { (_, name, flag, vip, conf) ->
            mapOf("node_type" to "HTTPS", "node_name" to name, "flag" to flag, "vip" to vip,
                "node_conf" to if (vip == "1" && account.level != 1) "" else conf)
        }
        val key = ("YOUR_KEY_PREFIX" + token + "YOUR_KEY_SUFFIX").toByteArray()
        return Base64.getEncoder().encodeToString(encrypt(json(list).toByteArray(), key))
    }

    private fun apk(): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("stand-in.txt"))
            zip.write("Stand-in APK, version ${version[2]} ($versionCode)\n".toByteArray())
        }
    }.toByteArray()

    /** Answers [path] with JSON made by [answer] from the request's query parameters and form (POST body). */
    private fun HttpServer.handle(path: String, answer: (Map<String, String>) -> String) {
        createContext(path) { exchange ->
            val text = exchange.requestURI.rawQuery.orEmpty() + "&" + exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val form = text.split("&").filter { it.isNotEmpty() }.associate {
                val kv = it.split("=", limit = 2)
                URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
            }
            reply(exchange, JSON, answer(form).toByteArray())
        }
    }

    private fun reply(exchange: HttpExchange, type: String, body: ByteArray, status: Int = 200) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private val PASSWORD = "selnovik-stand-in".toCharArray()
        private const val JSON = "application/json; charset=utf-8"

        private fun ok(data: Any) = json(mapOf("err" to 0, "data" to data))
        private fun fail(message: String) = json(mapOf("err" to 1, "data" to message))

        /** Writes maps, lists, strings, numbers and booleans as JSON. */
        fun json(v: Any?): String = when (v) {
            null -> "null"
            is Number, is Boolean -> v.toString()
            is Map<*, *> -> v.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
            is List<*> -> v.joinToString(",", "[", "]") { json(it) }
            else -> buildString {
                append('"')
                for (c in v.toString()) when {
                    c == '"' || c == '\\' -> append('\\').append(c)
                    c < ' ' -> append("\\u%04x".format(c.code))
                    else -> append(c)
                }
                append('"')
            }
        }

        /**
         * XXTEA encryption as the app's Xxtea.decrypt undoes it: the length goes in the last word,
         * the key is padded or cut to 16 bytes, and the words are encoded with the standard rounds.
         */
        fun encrypt(data: ByteArray, key: ByteArray): ByteArray {
            val v = Xxtea.toInts(data, true)
            val k = Xxtea.toInts(Xxtea.padKey(key), false)
            val n = v.size - 1
            if (n >= 1) {
                var rounds = 52 / (n + 1) + 6
                var sum = 0
                var z = v[n]
                while (rounds-- > 0) {
                    sum += Xxtea.DELTA
                    val e = (sum ushr 2) and 3
                    for (p in 0 until n) {
                        v[p] += Xxtea.mix(sum, v[p + 1], z, p, e, k)
                        z = v[p]
                    }
                    v[n] += Xxtea.mix(sum, v[0], z, n, e, k)
                    z = v[n]
                }
            }
            return Xxtea.toBytes(v, false)!!
        }
    }
}
