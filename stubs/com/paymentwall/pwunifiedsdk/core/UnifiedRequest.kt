// Stand-in for Paymentwall's payment request: it only holds the values it is given. It travels
// as an Intent extra, so it and everything it holds are Serializable.
package com.paymentwall.pwunifiedsdk.core

import com.paymentwall.pwunifiedsdk.`object`.ExternalPs
import java.io.Serializable

/**
 * Only stores what its setters are given: it has no getters, it checks nothing, and add appends
 * each ExternalPs, duplicates included.
 */
class UnifiedRequest : Serializable {
    private var projectKey: String? = null
    private var secretKey: String? = null
    private var amount = 0.0
    private var currency: String? = null
    private var itemName: String? = null
    private var itemId: String? = null
    private var userId: String? = null
    private var signVersion = 0
    private var itemResId = 0
    private var timeout = 0
    private var testMode = false
    private var brick = false
    private val externalPs = ArrayList<ExternalPs>()

    fun setPwProjectKey(key: String) { projectKey = key }
    fun setPwSecretKey(key: String) { secretKey = key }
    fun setAmount(amount: Double) { this.amount = amount }
    fun setCurrency(currency: String) { this.currency = currency }
    fun setItemName(name: String) { itemName = name }
    fun setItemId(id: String) { itemId = id }
    fun setUserId(id: String) { userId = id }
    fun setSignVersion(version: Int) { signVersion = version }
    fun setItemResID(resId: Int) { itemResId = resId }
    fun setTimeout(ms: Int) { timeout = ms }
    fun setTestMode(testMode: Boolean) { this.testMode = testMode }
    fun addBrick() { brick = true }
    fun add(ps: ExternalPs) { externalPs.add(ps) }
}
