/*
 * Shows three subscription plans priced from the local goods table and starts a Paymentwall
 * checkout for the chosen one. onCreate loads the plan prices, stores each price string as the tag
 * of its layout and wires up the taps. Tapping a plan highlights it, greys out the other two and
 * parses its tag into price. The buy button then builds a UnifiedRequest with that price, adds
 * Brick and an Alipay option, and launches the payment selection screen for a result.
 */
package com.selnovik.speed.loading

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.selnovik.speed.R
import com.paymentwall.alipayadapter.PsAlipay
import com.paymentwall.pwunifiedsdk.core.PaymentSelectionActivity
import com.paymentwall.pwunifiedsdk.core.UnifiedRequest
import com.paymentwall.pwunifiedsdk.`object`.ExternalPs

import app.database.DatabaseManager

import java.util.HashMap

class GoodsDialog : Dialog {
    private var layoutDialog: Dialog? = null
    private var alertDialog: AlertDialog? = null

    private var select_mode: String? = null

    // 详细产品信息
    private var goodsMap :HashMap<String, String>? = null

    /**
     * Set only by changeGoodLayoutBg, so it stays 0.0 until the user taps a plan.
     */
    private var price:Double =0.0

    constructor(context: Context) : super(context) {
        // Requested in the constructor, before onCreate sets the content view; the themed
        // constructor makes no such request.
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.goods_dialog_layout)
        val dbManager = DatabaseManager.obtain(context)

        try{
            // The row with id 1 is read as a map keyed by month, quarter and year; a failed query
            // is ignored and leaves goodsMap null.
            goodsMap = dbManager.queryPeriod("select month,quarter,year from goods where id=1", null)
        }catch (e:Exception){

        }
        val closeBut = findViewById<TextView>(R.id.tv_close)
        //套餐选择
        val monthGoods= findViewById<TextView>(R.id.tv_good_month_price)
        val quarterGoods = findViewById<TextView>(R.id.tv_good_quarter_price)
        val yearGoods= findViewById<TextView>(R.id.tv_good_year_price)
        //立即购买
        val buyB = findViewById<TextView>(R.id.but_buy)
        // Each plan is stored as "price=iid"; only the price is shown and parsed.
        val month=   goodsMap?.get("month")?.substringBefore("=")
        val quarter=   goodsMap?.get("quarter")?.substringBefore("=")
        val year=   goodsMap?.get("year")?.substringBefore("=")

        // All three prices must be present here; a null map or a missing key makes the !! throw.
        monthGoods.setText("$ ${month!!}")
        quarterGoods.setText("$ ${quarter!!}")
        yearGoods.setText("$ ${year!!}")

        val monthLayout  =findViewById<LinearLayout>(R.id.month_layout )


        // The tag carries the price string from the view to changeGoodLayoutBg, which parses it on
        // tap.
        monthLayout.tag=month
        val quarterLayout  =findViewById<LinearLayout>(R.id.quarter_layout )


        quarterLayout.tag=quarter
        val yearLayout  =findViewById<LinearLayout>(R.id.year_layout )


        yearLayout.tag=year
        window!!.setGravity(Gravity.CENTER)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        // Stretches the dialog window to the full screen size in both directions.
        val layoutParams = window!!
                .attributes
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
        window!!.attributes = layoutParams
        closeBut.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                this@GoodsDialog.dismiss()
            }
        })
        // Each plan tap highlights that plan, resets the other two and updates price.
        monthLayout.setOnClickListener {

            changeGoodLayoutBg(monthLayout)
            clearGoodsLayoutBg(quarterLayout,yearLayout)


        }
        quarterLayout.setOnClickListener {

            changeGoodLayoutBg(quarterLayout)
            clearGoodsLayoutBg(monthLayout,yearLayout)


        }
        yearLayout.setOnClickListener {

            changeGoodLayoutBg(yearLayout)
            clearGoodsLayoutBg(monthLayout,quarterLayout)


        }
        buyB.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {

                Log.e("立即购买 ","立即购买")
                buyGoods()
            }

        })
    }

    private fun buyGoods() {

        //购买你的产品
        val request = UnifiedRequest()
        // The request takes its amount from price, so buying before any plan is tapped sends 0.0.
        request.setPwProjectKey("YOUR_PAYMENTWALL_PROJECT_KEY")
        request.setPwSecretKey("YOUR_PAYMENTWALL_SECRET_KEY")
        //商品数量对应的金额/总金额/特定金额。自定义！
        request.setAmount(this.price)
        //货币类型，EUR/USD等
        request.setCurrency("USD")
        //商品名
        request.setItemName("Hell0")
        //商品id
        request.setItemId("well")
        //用户的唯一id
        request.setUserId("poll")
        //签名版本
        request.setSignVersion(3)
        //商品图标
        request.setItemResID(R.mipmap.ic_launcher)
        //支付超时时间
        request.setTimeout(10000)
        //测试模式
        request.setTestMode(false)

        //添加砖
        request.addBrick()


        //添加支付宝支付
        val alipay = PsAlipay()
        alipay.appId ="external"
        alipay.paymentType ="1"

        alipay.setItbPay("30m")
        alipay.forexBiz ="FP"
        alipay.appenv ="system=android^version=3.0.1.2"
        // Wraps the Alipay settings as an external payment system under the id "alipay", with its
        // own label, and is added to the request together with Brick.
        val eps = ExternalPs("alipay", "支付宝", 0, alipay)
        //支付宝图标
        eps.setIconResId(R.drawable.alipay_icon)
        request.add(eps)
        // The request travels as an extra. The result comes back to the hosting Activity's
        // onActivityResult under code 9477. The dialog's own context is a theme wrapper, so the
        // Activity it was built on (its owner) starts the payment screen.
        val pI = Intent(context, PaymentSelectionActivity::class.java)
        pI.putExtra("request_message", request)
        ownerActivity!!.startActivityForResult(pI, 9477)


    }

    private fun changeGoodLayoutBg(layout: LinearLayout) {

        // Padding is saved first and restored afterwards, because assigning a background drawable
        // may replace the view's padding with the drawable's own.
        val paddingBottom = layout.getPaddingBottom()
        val paddingTop = layout.getPaddingTop()
        val paddingLeft = layout.getPaddingLeft()
        val paddingRight = layout.getPaddingRight()

        layout.background = context.resources.getDrawable(R.drawable.shape_item_good_able)
        layout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // A tag of "9.99" sets price to 9.99; a tag that is not a number throws
        // NumberFormatException.
        price= layout.tag.toString().toDouble()
    }

    private fun clearGoodsLayoutBg( layout1: LinearLayout,layout2 :LinearLayout) {

        // Both layouts are restored to layout1's padding, so layout2 ends with the same padding as
        // layout1.
        val paddingBottom = layout1.getPaddingBottom()
        val paddingTop = layout1.getPaddingTop()
        val paddingLeft = layout1.getPaddingLeft()
        val paddingRight = layout1.getPaddingRight()

        layout1.background = context.resources.getDrawable(R.drawable.shape_item_good_unable)
        layout2.background = context.resources.getDrawable(R.drawable.shape_item_good_unable)
        layout1.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        layout2.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

    }


}
