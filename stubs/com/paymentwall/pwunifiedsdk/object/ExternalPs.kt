// Stand-in for Paymentwall's external payment system entry: it only holds the values it is given.
package com.paymentwall.pwunifiedsdk.`object`

import java.io.Serializable

class ExternalPs(
    private val id: String,
    private val name: String,
    private val type: Int,
    private val params: Serializable
) : Serializable {
    private var iconResId = 0

    fun setIconResId(resId: Int) { iconResId = resId }
}
