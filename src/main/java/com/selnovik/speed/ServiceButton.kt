/*
 * Shows the proxy service state as a button and mirrors it onto a status text and a spinner that
 * live in the hosting MainActivity. updateState picks which of those two views is visible and
 * records whether the state is Connected, which adds state_checked to the drawable state. It also
 * sets the label, tooltip, enabled flag and pointer icon from the same state.
 */
package com.selnovik.speed

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.PointerIcon
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.TooltipCompat

import com.github.shadowsocks.bg.BaseService.State

class ServiceButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : TextView(context, attrs, defStyleAttr) {
    private var connected = false

    private var progressBar :ProgressBar? = null
    private var statusText:TextView? = null

    companion object {
        fun mergeStates(state: IntArray?, other: IntArray?): IntArray = View.mergeDrawableStates(state, other)
    }

    /**
     * Stopping reuses the connecting spinner; any other unlisted state leaves the status views as
     * they were but still updates the label and enabled flag below.
     */
    fun updateState(state: State, previousState: State) {
        when (state) {
            State.Connected-> showConnected()
            State.Connecting->  showConnecting()
            State.Stopped-> showStopped()
            State.Stopping-> showConnecting()

            else -> {}
        }
        // Must be set before refreshDrawableState, which calls onCreateDrawableState and reads
        // this flag.
        connected = state == State.Connected
        refreshDrawableState()
        val resId = if (state.canStop) R.string.stop else R.string.connect
        val description = context.getText (resId)
        contentDescription = description
        TooltipCompat.setTooltipText(this, description)
        // The button stays clickable while the service can be stopped or once it has fully
        // stopped; otherwise it is disabled and shows a wait pointer on API 24 and up.
        val enabled = state.canStop || state == State.Stopped
        isEnabled = enabled
        if (Build.VERSION.SDK_INT >= 24) pointerIcon =
            PointerIcon.getSystemIcon(context, if (enabled) PointerIcon.TYPE_HAND else PointerIcon.TYPE_WAIT)
    }

    // shows the button as checked while connected
    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved so mergeDrawableStates can write state_checked into this same
        // array in place, which is why its return value is not used.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (connected) {
            mergeStates(drawableState,  intArrayOf(android.R.attr.state_checked))
        }
        return drawableState
    }

    /**
     * Each show method looks both views up again through the context, so the button must be
     * inflated with a MainActivity context or the cast throws.
     */
    fun showConnected(){

        statusText=(context as MainActivity).findViewById<TextView>(R.id.statusText)
        progressBar=(context as MainActivity).findViewById<ProgressBar>(R.id.progress_bar)
        progressBar?.visibility=View.GONE
        statusText?.setText(R.string.connected)
        statusText?.gravity=Gravity.CENTER
        statusText?.visibility=View.VISIBLE

    }
    fun showConnecting(){

        progressBar=(context as MainActivity).findViewById<ProgressBar>(R.id.progress_bar)
        statusText=(context as MainActivity).findViewById<TextView>(R.id.statusText)
        statusText?.visibility=View.GONE
        progressBar?.visibility=View.VISIBLE

    }

    fun showStopped(){
        statusText=(context as MainActivity).findViewById<TextView>(R.id.statusText)
        progressBar=(context as MainActivity).findViewById<ProgressBar>(R.id.progress_bar)
        statusText?.setText(R.string.not_connected)
        progressBar?.visibility=View.GONE
        statusText?.gravity=Gravity.CENTER
        statusText?.visibility=View.VISIBLE
    }
    }
