/*
 * Builds a two-button confirmation dialog from the dialog_confirm layout, with an optional message
 * and logo. The init block inflates the layout during construction, so the view references are set
 * before any setter runs. Setters return the dialog for chaining, and either setClickListener or
 * the per-button setters attach the click behaviour.
 */
package com.selnovik.speed.loading

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.selnovik.speed.R

class ConfirmDialog (context: Context) : Dialog(context, R.style.Dialog) {
    private var btnOk: TextView? = null
    private var btnCancel: TextView? = null
    private var logoImg: ImageView? = null
    private var tvMsg:TextView ?=null


    public fun getLogoImg(): ImageView? {
        return logoImg
    }

    init {
        init()
    }

    private fun init() {
        val inflater: LayoutInflater =getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View =inflater.inflate(R.layout.dialog_confirm, null)
        setContentView(view)
        btnOk= view.findViewById(R.id.btn_ok)
        btnCancel  =view.findViewById(R.id.btn_cancel)
        logoImg  =view.findViewById<ImageView>(R.id.logo)
        tvMsg =view.findViewById<TextView>(R.id.tv_msg)
    }

    /**
     * Each button calls its callback method, if a callback was given, and then always dismisses;
     * with a null callback both buttons only close the dialog.
     */
    fun setClickListener(callback: ConfirmCallback?) {
        btnOk!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (callback != null) {
                    callback.onConfirm()
                }
                dismiss()
            }
        })
        btnCancel!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (callback != null) {
                    callback.cancel()
                }
                dismiss()
            }
        })
    }

    interface ConfirmCallback {
        fun onConfirm()
        fun cancel()
    }

    /**
     * Does nothing when the layout has no message view; otherwise it makes the view visible and
     * sets the text.
     */
    fun setMsg(msg:String):ConfirmDialog{
        if (tvMsg==null)
            return this;

        tvMsg!!.visibility=View.VISIBLE
        tvMsg!!.text=msg
        return this
    }

    /**
     * Replaces any listener set by setClickListener, since a view holds one click listener, and
     * the new listener does not dismiss the dialog by itself.
     */
    fun setPositiveBtn( listener: View.OnClickListener):ConfirmDialog {
        if (btnOk != null) {
            btnOk!!.visibility=View.VISIBLE
            btnOk!!.setOnClickListener(listener)
        }
        return  this;
    }

    fun setNegativeBtn( listener: View.OnClickListener):ConfirmDialog {
        if (btnCancel != null) {
            btnCancel!!.visibility=View.VISIBLE
            btnCancel!!.setOnClickListener(listener)
        }
        return  this;
    }


    /**
     * i is a drawable resource id, loaded through the dialog's context.
     */
    fun setLogoImg(i :Int):ConfirmDialog {
        if (logoImg != null) {
            logoImg!!.visibility=View.VISIBLE
            logoImg!!.setImageDrawable(context.getDrawable(i))
        }
        return  this;
    }

}
