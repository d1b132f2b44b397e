/*
 * Builds a custom dialog in two phases. build inflates the layout, hides the optional views and
 * sizes the panel; the setters then fill in the title, message, icon and buttons and record flags.
 * show decides visibility from those flags and displays the dialog. The setters dereference views
 * created in build, so build must come first; only setIcon returns quietly without it.
 */
package app.dialog

import android.app.Dialog
import android.content.Context
import android.content.Context.WINDOW_SERVICE
import android.graphics.Point
import android.os.Build
import android.text.Html
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.selnovik.speed.R

class DialogBuilder(private val context: Context) {
    /**
     * These flags are set by the setters and read in updateViews to decide which parts of the
     * dialog become visible.
     */
    private var hasTitle = false
    private var hasMessage = false
    private var hasInput = false
    private var hasConfirm = false
    private var hasCancel = false


    //Dialog
    private var dialog: Dialog? = null

    //Dialog elements
    private var contentLayout: LinearLayout? = null //主菜单LinearLayout
    private var titleView: TextView? = null //主菜单的标题TextView
    private var messageView: TextView? = null //主菜单的内容TextView
    private var inputView: EditText? = null
    private var inputLayout: LinearLayout? = null
    private var inputIcon: ImageView? = null
    private var confirmButton: TextView? = null //确定按钮
    private var cancelButton: TextView? = null //取消按钮
    private var confirmLayout: LinearLayout? = null //包裹确定按钮的LinearLayout
    private var cancelLayout: LinearLayout? = null //包裹取消按钮的LinearLayout
    private var buttonDivider: ImageView? = null
    private var iconView: ImageView? = null

    /**
     * This display is read only in build, to get the screen width.
     */
    private val windowDisplay: Display =
        (context.getSystemService(WINDOW_SERVICE) as WindowManager).defaultDisplay
    private var showsInputLayout = false

    fun build(): DialogBuilder {
        //获取xml
        val dialogView: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_main, null, false)
        contentLayout = dialogView.findViewById(R.id.main_menu_linear_layout)
        titleView = dialogView.findViewById(R.id.menu_title_text_view)
        titleView!!.visibility = GONE
        messageView = dialogView.findViewById(R.id.menu_message_text_view)
        messageView!!.visibility = GONE
        inputView = dialogView.findViewById(R.id.menu_input)
        inputView!!.visibility = GONE
        inputLayout = dialogView.findViewById(R.id.menu_input_layout)
        inputLayout!!.visibility = GONE
        inputIcon = dialogView.findViewById(R.id.menu_input_icon)
        cancelButton = dialogView.findViewById(R.id.menu_cancel_text_view)
        confirmButton = dialogView.findViewById(R.id.menu_confirm_text_view)
        cancelLayout = dialogView.findViewById(R.id.menu_cancel_linear_layout)
        confirmLayout = dialogView.findViewById(R.id.menu_confirm_linear_layout)
        buttonDivider = dialogView.findViewById(R.id.menu_vertical_divider_image_view)
        buttonDivider!!.visibility = GONE
        iconView = dialogView.findViewById(R.id.menu_title_icon)
        dialog = Dialog(context, R.style.MenuDialogStyle)
        dialog!!.setContentView(dialogView)
        //设置宽度
        val windowSize = Point()
        windowDisplay.getSize(windowSize)
        // The panel width is 85% of the display width; for example, a 1080-pixel display gives
        // (1080 * 0.85).toInt() = 918 pixels, and the height wraps its content.
        contentLayout!!.layoutParams =
            FrameLayout.LayoutParams((windowSize.x * 0.85).toInt(), WRAP_CONTENT)
        return this
    }

    private fun updateViews() {
        // With neither a title nor a message, the title view shows an error string instead, so the
        // dialog never appears blank.
        if (!hasTitle && !hasMessage) {
            //对话框中未设置标题和内容，在标题TextView中显示错误信息
            titleView!!.text = context.getString(R.string.dialog_error_message_dialog_error)
            titleView!!.visibility = VISIBLE
        }
        if (hasTitle) {
            //标题被设定，显示标题View
            titleView!!.visibility = VISIBLE
        }

        if (hasInput) {
            inputView!!.visibility = VISIBLE
        }
        if (hasMessage) {
            //内容被设定，显示内容View
            messageView!!.visibility = VISIBLE
        }
        if (showsInputLayout) {
            inputLayout!!.visibility = VISIBLE
            inputIcon!!.visibility = GONE
        }

        //显示确定按钮
        if (!hasConfirm && !hasCancel) {
            //确定和取消按钮都未被设定，只显示确定按钮，且确定按钮文字为确定
            confirmButton!!.text = context.getString(R.string.confirm)
            confirmLayout!!.visibility = VISIBLE
            confirmButton!!.setOnClickListener { dialog!!.dismiss() }
        }

        //确定和取消按钮都被设定
        if (hasConfirm && hasCancel) {
            confirmLayout!!.visibility = VISIBLE
            cancelLayout!!.visibility = VISIBLE
            buttonDivider!!.visibility = VISIBLE
        }

        //只有确定按钮被设定，不显示取消按钮
        if (hasConfirm && !hasCancel) {
            confirmLayout!!.visibility = VISIBLE
            cancelLayout!!.visibility = GONE
            buttonDivider!!.visibility = GONE
        }

        //只有取消按钮被设定，不显示确定按钮
        if (!hasConfirm && hasCancel) {
            confirmLayout!!.visibility = GONE
            cancelLayout!!.visibility = VISIBLE
            buttonDivider!!.visibility = GONE
        }
    }

    fun setIcon(iconRes: Int): DialogBuilder {
        val icon = iconView
        if (icon == null) return this
        else {
            icon.visibility = VISIBLE
            icon.setImageDrawable(context.resources.getDrawable(iconRes))
            return this
        }
    }

    //设置主菜单内容，如未定义，默认内容为暂无内容
    fun setMessage(msg: String): DialogBuilder {
        hasMessage = true
        // An empty message shows the no_message string. Any other text is parsed as HTML, so tags
        // render as styling and a literal angle bracket must be escaped.
        if (msg == "") {
            messageView!!.text = context.getString(R.string.no_message)
        } else {
            // From API 24 on, fromHtml takes a mode flag; older versions use the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                messageView!!.text =
                    Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY)
            } else {
                messageView!!.text = Html.fromHtml(msg)
            }
        }
        return this
    }

    //设置取消按钮文字，如未定义，默认取消按钮为取消
    fun setCancelButton(text: String, listener: () -> Unit): DialogBuilder {
        hasCancel = true
        // An empty label falls back to the cancel string.
        if (text == "") {
            cancelButton!!.text = context.getString(R.string.cancel)
        } else {
            cancelButton!!.text = text
        }
        // The caller's listener runs before the dismissal, so it sees the dialog still open.
        cancelButton!!.setOnClickListener {
            listener.invoke()
            dialog!!.dismiss()
        }
        return this
    }

    //设置确定按钮文字，如未定义，默认确定按钮为确定
    fun setConfirmButton(text: String, listener: () -> Unit): DialogBuilder {
        hasConfirm = true
        // An empty label falls back to the confirm string, and the click runs the listener before
        // dismissing.
        if (text == "") {
            confirmButton!!.text = context.getString(R.string.confirm)
        } else {
            confirmButton!!.text = text
        }
        confirmButton!!.setOnClickListener {
            listener.invoke()
            dialog!!.dismiss()
        }
        return this
    }

    //设置主菜单标题，标题为空时隐藏标题View
    fun setTitle(title: String): DialogBuilder {
        // An empty title clears hasTitle and hides the view, so setTitle("") after a real title
        // undoes it, although the old text stays in the view.
        hasTitle = title != ""
        if (title == "") {
            titleView!!.visibility = GONE
        } else {
            titleView!!.text = title
        }
        return this
    }

    //显示主菜单
    fun show() {
        // Visibility is decided once here from the final flags, so the setters can be called in
        // any order after build.
        updateViews()
        dialog?.show()
    }
}
