// Stand-in for Paymentwall's Alipay parameters: it only holds the values it is given.
package com.paymentwall.alipayadapter

import java.io.Serializable

class PsAlipay : Serializable {
    var appId: String? = null
    var paymentType: String? = null
    var forexBiz: String? = null
    var appenv: String? = null
    private var itbPay: String? = null

    fun setItbPay(itbPay: String) { this.itbPay = itbPay }
}
