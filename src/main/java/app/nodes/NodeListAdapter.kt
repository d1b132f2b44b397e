/*
 * Shows server entries in a RecyclerView inside a dialog and handles what happens when one is
 * tapped. Each entry string is split into a name, an icon resource name, a type flag and an ip,
 * and each row is drawn as a free row, a VIP row or a locked VIP row. Tapping a selectable row
 * saves it under "selectNode" in the "user" preferences and shows it in the host activity's
 * route_nodes view. If the tunnel is connected and the choice changed, the tap also switches the
 * node and reloads the service. Tapping a locked row opens PayGoodsActivity, and every tap ends by
 * dismissing the dialog.
 */
package app.nodes

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import app.connection.NodeSwitcher
import com.selnovik.speed.R
import com.selnovik.speed.paymentwall.PayGoodsActivity
import com.github.shadowsocks.Core
import com.github.shadowsocks.mRouteDB.HandlerDB

/**
 * mContext must be an Activity that contains the route_nodes and statusText views, because the
 * click handlers cast it and look both views up.
 */
class NodeListAdapter(
    private val mContext: Context,
    private val mAlertDialog: AlertDialog,
    private val nodes: List<String>?
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Looked up again on each click rather than cached at bind time.
     */
    private var statusTextView: TextView? = null
    /**
     * Scratch holder for the check icon, shared by every row and every click.
     */
    private var drawable: Drawable? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_node_list, parent, false)
        return NodeViewHolder(view)
    }

    override fun getItemCount(): Int {
        // Uses the same list that onBindViewHolder indexes.
        return nodes!!.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each entry reads "name=iconName=type=ip"
        val node = nodes?.get(position)?.split("=".toRegex())?.dropLastWhile { it.isEmpty() }!!.toTypedArray()
        val name = node[0]
        val flag = node[2]
        val ip = node[3]
        holder as NodeViewHolder
        holder.nameTextView.text = name
        // Looks up the icon by its drawable name at runtime, so field 1 must match a drawable in
        // the app package.
        val flagResourceId = holder.itemView.context.resources.getIdentifier(node[1], "drawable", holder.itemView.context.packageName)
        holder.flagImage.setImageResource(flagResourceId)
        val prefs = holder.itemView.context.getSharedPreferences("user", Context.MODE_PRIVATE)
        // The saved value is the node name with a suffix appended. Only the text before the first
        // "(" is compared with the row name, so a stored "Tokyo(x)" matches the row "Tokyo".
        val selectNode = prefs.getString("selectNode", "")!!
            .split("\\(".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        // Flag "0" marks a free node. The checked icon is shown only on the row matching the saved
        // selection.
        if (flag == "0") {
            if (selectNode == name) {
                drawable = holder.itemView.context.resources.getDrawable(R.drawable.box_check_icon, null)
            } else {
                drawable = holder.itemView.context.resources.getDrawable(R.drawable.not_check_icon, null)
            }
            holder.lock.setCompoundDrawablesWithIntrinsicBounds(null, null,
                drawable, null)
            holder.badgeText.text = "Free"
            holder.badgeText.setBackgroundResource(R.drawable.red_circle_bg)
            // The click handler reads the name back from this tag instead of capturing the
            // bind-time variable.
            holder.lock.tag = name

            // selectNode in this closure is the value read when the row was bound, not when it is
            // clicked.
            holder.rootLayout.setOnClickListener { v: View? ->
                val nameTag = holder.lock.tag.toString()
                drawable = holder.itemView.context.resources.getDrawable(R.drawable.box_check_icon, null)
                holder.lock.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    drawable, null)
                val routeNodes = (mContext as Activity).findViewById<TextView>(R.id.route_nodes)
                val edit = holder.itemView.context.getSharedPreferences(
                    "user",
                    Context.MODE_PRIVATE
                ).edit()
                // The saved value is the name plus the free_node string. This is the form that the
                // "(" split above reduces back to the name.
                edit.putString(
                    "selectNode",
                    nameTag + holder.itemView.context.getString(R.string.free_node)
                )
                edit.apply()
                // A row named like the wechat_iap string shows its bare name and is not written to
                // HandlerDB. All other free rows get the suffix and are recorded.
                if (nameTag == holder.itemView.context.getString(R.string.wechat_iap)) {
                    routeNodes.text = nameTag
                } else {
                    routeNodes.text = nameTag + holder.itemView.context.getString(R.string.free_node)
                    val handlerDB = HandlerDB(mContext)
                    handlerDB.handlerNodeDB(nameTag + holder.itemView.context.getString(R.string.free_node))
                }
                // The node is only applied and the service reloaded when the choice differs from
                // the earlier one and the status text reads exactly the connected string.
                // Otherwise only the saved selection changes.
                if (selectNode != nameTag) {
                    statusTextView = (mContext as Activity).findViewById<TextView>(R.id.statusText)
                    val status = statusTextView!!.text.toString()
                    if (status == mContext.getString(R.string.connected)) {
                        NodeSwitcher(mContext).applySelectedNode()
                        Core.reloadService()
                    }
                }
                mAlertDialog.dismiss()

            }
        }
        // Flag "1" with any ip other than the locked marker is a selectable VIP node. It follows
        // the free flow but with the paid_node suffix and no wechat_iap exception.
        if (flag == "1" && ip != "1.1.1.1") {
            if (selectNode == name) {
                drawable = holder.itemView.context.resources.getDrawable(R.drawable.box_check_icon, null)
            } else {
                drawable = holder.itemView.context.resources.getDrawable(R.drawable.not_check_icon, null)
            }
            holder.lock.setCompoundDrawablesWithIntrinsicBounds(null, null,
                drawable, null)
            holder.badgeText.text = "VIP"
            holder.badgeText.setBackgroundResource(R.drawable.green_circle_bg)
            holder.lock.tag = name
            holder.rootLayout.setOnClickListener { v: View? ->
                val nameTag = holder.lock.tag.toString()
                drawable = holder.itemView.context.resources.getDrawable(R.drawable.box_check_icon, null)
                holder.lock.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    drawable, null)
                val routeNodes = (mContext as Activity).findViewById<TextView>(R.id.route_nodes)
                routeNodes.text = nameTag + holder.itemView.context.getString(R.string.paid_node)
                val edit = holder.itemView.context.getSharedPreferences(
                    "user",
                    Context.MODE_PRIVATE
                ).edit()
                edit.putString(
                    "selectNode",
                    nameTag + holder.itemView.context.getString(R.string.paid_node)
                )
                edit.apply()
                // Unlike the free branch, every VIP selection is recorded in HandlerDB.
                val handlerDB = HandlerDB(mContext)
                handlerDB.handlerNodeDB(nameTag + holder.itemView.context.getString(R.string.paid_node))
                // Same switch condition as the free branch, but the connected string comes from
                // the item view's context.
                if (selectNode != nameTag) {
                    statusTextView = (mContext as Activity).findViewById<TextView>(R.id.statusText)
                    val status = statusTextView!!.text.toString()
                    if (status == holder.itemView.context.getString(R.string.connected)) {
                        NodeSwitcher(mContext).applySelectedNode()
                        Core.reloadService()
                    }
                }
                mAlertDialog.dismiss()
            }
        }
        // Locked VIP entries open the purchase screen instead of selecting a node
        if (flag == "1" && ip == "1.1.1.1") {
            // Shows a link icon instead of a check box, because this row leads to purchase rather
            // than selection.
            val linkDrawable = holder.itemView.context.resources.getDrawable(R.drawable.link_icon, null)
            holder.lock.setCompoundDrawablesWithIntrinsicBounds(null, null,
                linkDrawable, null)
            holder.badgeText.text = "VIP"
            holder.badgeText.setBackgroundResource(R.drawable.green_circle_bg)
            holder.lock.tag = name

            // Nothing is saved and the service is not touched. The tap only opens the payment
            // screen.
            holder.rootLayout.setOnClickListener { v: View? ->
                val intent = Intent(mContext,PayGoodsActivity::class.java)
                (mContext as Activity).startActivity(intent)
                mAlertDialog.dismiss()
            }
        }
    }

    /**
     * Holds the row views found once by id, so binding does not look them up again.
     */
    inner class NodeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameTextView : TextView = itemView.findViewById(R.id.textView6)
        val flagImage : ImageView = itemView.findViewById(R.id.image_view)
        val badgeText : TextView = itemView.findViewById(R.id.textView5)
        val rootLayout : LinearLayout = itemView.findViewById(R.id.node)
        /**
         * Shows the check or link icon as its right-hand drawable, and carries the node name in
         * its tag for the click handlers.
         */
        val lock : TextView = itemView.findViewById(R.id.lock)
    }
}
