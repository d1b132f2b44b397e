// Stand-in for Paymentwall's payment screen: billing is not rebuilt, so every request is answered
// unpaid (RESULT_CANCELED) and the screen closes at once.
package com.paymentwall.pwunifiedsdk.core

import android.app.Activity
import android.os.Bundle
import android.util.Log

class PaymentSelectionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val request = intent.getSerializableExtra("request_message") as? UnifiedRequest
        Log.i("PaymentSelection", if (request == null) "no request given" else "request not paid")
        setResult(Activity.RESULT_CANCELED)
        finish()
    }
}
