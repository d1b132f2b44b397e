package com.selnovik.speed.paymentwall

import android.app.Activity
import android.os.Bundle
import com.selnovik.speed.loading.GoodsDialog

/**
 * The shop screen: it hosts GoodsDialog, whose Buy starts the payment screen for result 9477 on
 * this activity, and finishes when the dialog is dismissed.
 */
class PayGoodsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val goodsDialog = GoodsDialog(this)
        goodsDialog.setOwnerActivity(this)
        goodsDialog.setOnDismissListener { finish() }
        goodsDialog.show()
    }
}
