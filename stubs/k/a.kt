// Stands in for the update library's dialog/notification look (k.a).
package k

class a {
    var label: String? = null
    var icon: Int = 0
    var color: Int = 0
    var textSize: Float = 0f
    var downloadingText: String? = null
    var backgroundColor: Int = 0
    /** Shown after a failed download once set. */
    var failedText: String? = null

    fun y(s: String) { label = s }
    fun A(i: Int) { icon = i }
    fun w(i: Int) { color = i }
    fun x(f: Float) { textSize = f }
    fun v(s: String) { downloadingText = s }
    fun u(i: Int) { backgroundColor = i }
    fun z(s: String) { failedText = s }
}
