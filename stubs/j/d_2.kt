// Stands in for the update library's download listener interface (j.d_2).
package j

interface d_2 {
    /** Download started. */
    fun a()

    /** Download progress in percent. */
    fun c(i: Int)

    fun onFinish()

    /** Download failed. */
    fun b(e: Throwable)
}
