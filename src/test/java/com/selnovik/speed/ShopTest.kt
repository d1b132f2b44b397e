/*
 * Follows a purchase from the main menu to the payment screen. A login through Stand gives
 * MainActivity its intent, loadShopItems is then called directly, and the test waits until goods
 * row 1 yields three periods. The menu's recorded intent is built into PayGoodsActivity by hand,
 * which shows exactly one GoodsDialog with the three prices. Picking the quarter plan marks it and
 * tags it with its price, and Buy starts PaymentSelectionActivity for a result with a
 * UnifiedRequest. That screen ends cancelled here, and closing the dialog then finishes the shop.
 */
package com.selnovik.speed

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.account.AccountManager
import app.database.DatabaseManager
import com.paymentwall.pwunifiedsdk.core.PaymentSelectionActivity
import com.paymentwall.pwunifiedsdk.core.UnifiedRequest
import com.selnovik.speed.loading.GoodsDialog
import com.selnovik.speed.login.Login
import com.selnovik.speed.paymentwall.PayGoodsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** menu_shop → PayGoodsActivity → GoodsDialog → payment screen (answers unpaid). */
@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @After
    fun endTimers() = Stand.finish()

    @Test
    fun shopShowsPricesAndBuysThePickedPlan() {
        val server = Stand.prepare()
        val app = Stand.app()
        val user = app.getSharedPreferences("user", 0)
        val started = Stand.logIn("shop@example.com").second.intent
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        // Called directly with the uid and token the login saved in the user preferences.
        AccountManager().loadShopItems(main, user.getString("uid", "")!!, user.getString("token", "")!!, server.apiUrl)
        val db = DatabaseManager.obtain(app)
        // queryPeriod gives one entry per month, quarter and year column once row 1 exists.
        waitFor("the shop items") { db.queryPeriod("select month,quarter,year from goods where id=1", null).size == 3 }

        shadowOf(main).clickMenuItem(R.id.menu_shop)
        val shop = shadowOf(main).nextStartedActivity
        assertEquals(PayGoodsActivity::class.java.name, shop.component!!.className)
        // The menu's intent is only recorded, so the shop is built from it here.
        val pay = Robolectric.buildActivity(PayGoodsActivity::class.java, shop).setup().get()
        val dialog = ShadowDialog.getShownDialogs().single { it is GoodsDialog }
        fun text(id: Int) = dialog.findViewById<TextView>(id).text.toString()
        assertEquals("$ 9.99", text(R.id.tv_good_month_price))
        assertEquals("$ 24.99", text(R.id.tv_good_quarter_price))
        assertEquals("$ 79.99", text(R.id.tv_good_year_price))

        val quarter = dialog.findViewById<View>(R.id.quarter_layout)
        quarter.performClick()
        assertEquals("24.99", quarter.tag)
        // The picked plan's background comes from the able shape, while the others keep the unable
        // shape.
        assertEquals(R.drawable.shape_item_good_able, shadowOf(quarter.background).createdFromResId)
        assertEquals(R.drawable.shape_item_good_unable,
            shadowOf(dialog.findViewById<View>(R.id.month_layout).background).createdFromResId)

        dialog.findViewById<TextView>(R.id.but_buy).performClick()
        val buy = shadowOf(pay).nextStartedActivityForResult
        assertEquals(9477, buy.requestCode)
        assertEquals(PaymentSelectionActivity::class.java.name, buy.intent.component!!.className)
        assertTrue(buy.intent.getSerializableExtra("request_message") is UnifiedRequest)
        val payment = Robolectric.buildActivity(PaymentSelectionActivity::class.java, buy.intent).setup().get()
        // Under Robolectric the payment screen ends at once with RESULT_CANCELED, so nothing is
        // paid.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).resultCode)
        assertTrue(payment.isFinishing)

        // The cancelled payment leaves the shop open; only closing the dialog finishes it.
        assertFalse(pay.isFinishing)
        dialog.findViewById<TextView>(R.id.tv_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertTrue(pay.isFinishing)
    }
}
