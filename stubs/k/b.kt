// Stands in for the update library's download options (k.b).
package k

class b {
    var showNotification = false
    var dismissWhenDone = false
    var promptOnce = false
    var quiet = false
    var notifyOnStart = false
    var installWhenDone = false
    /** Folder the APK is stored in. */
    var folder: String? = null
    var icon: Int = 0

    fun s(v: Boolean) { showNotification = v }
    fun r(v: Boolean) { dismissWhenDone = v }
    fun t(v: Boolean) { promptOnce = v }
    fun v(v: Boolean) { quiet = v }
    fun o(v: Boolean) { notifyOnStart = v }
    fun p(v: Boolean) { installWhenDone = v }
    fun q(path: String) { folder = path }
    fun u(i: Int) { icon = i }
}
