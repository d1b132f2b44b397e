/*
 * Shows a mode-picker dialog and preselects a radio button from the stored mode. On confirm, the
 * checked button's text is saved as the mode and passed to HandlerDB. The same text is then
 * written into the calling activity's route_select view before the dialog closes.
 */
package app.dialog

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.github.shadowsocks.mRouteDB.HandlerDB
import com.selnovik.speed.R

class ConnectDialog {
    private var builder: AlertDialog.Builder? = null
    private var dialog: AlertDialog? = null

    private var selectedMode: String? = null

    fun show(context: Context) {
        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_mode, null, false)

        val confirmText: TextView = contentView.findViewById(R.id.mode_confirm)
        val RadioButtonPaws: RadioButton = contentView.findViewById(R.id.mode_paws)
        val RadioButtonVpn: RadioButton = contentView.findViewById(R.id.mode_vpn)
        // An empty stored mode preselects the ss option. Each getMode call also runs
        // handlerRouteDB, so opening this dialog runs it three times.
        if (AppSettings.getMode(context).isEmpty()) {
            RadioButtonPaws.isChecked = true
        }

        if (AppSettings.getMode(context) == context.getString(R.string.ss_mode)) {
            RadioButtonPaws.isChecked = true
        }

        if (AppSettings.getMode(context) == context.getString(R.string.vpn_mode)) {
            RadioButtonVpn.isChecked = true
        }


        builder = AlertDialog.Builder(context, R.style.AppFullDialogTheme)
        builder!!.setView(contentView)

        dialog = builder!!.create()

        val handlerDB = HandlerDB(context)

        confirmText.setOnClickListener {
            // This is the fallback when no button is checked: the ss label is displayed but not
            // saved, because setMode runs only inside the loop.
            selectedMode = context.getString(R.string.ss_mode)
            var radioGroup: RadioGroup = contentView.findViewById(R.id.mode_group)
            for (i in 0 until radioGroup.childCount) {
                val radio = radioGroup.getChildAt(i) as RadioButton
                if (radio.isChecked) {
                    selectedMode = radio.text.toString()
                    AppSettings.setMode(context, selectedMode!!)
                    handlerDB.handlerRouteDB(selectedMode!!)
                    break
                }
            }
            (context as Activity).findViewById<TextView>(R.id.route_select).text = selectedMode
            dialog!!.dismiss()
        }
        dialog!!.show()
    }
}
