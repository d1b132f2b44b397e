package app.account

// Request code used when starting MainActivity after login.
object RequestCodes {
    val requestCode: Int = 1
}
