/*
 * Shows the node list as a flat expandable list: every node is a group row with no children, and
 * getChildView reuses the group row. Each bind sets every part of the row, so a recycled
 * convertView carries nothing over from its previous node. The selected mark compares each node's
 * id with the id stored in the connection_data MMKV store, read afresh for every row.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.pelronix.ravo.app.R
import com.pelronix.ravo.dao.ServerInfo
import com.tencent.mmkv.MMKV
import java.util.Locale

/** The node list: one row per node (flag, name, delay, VIP and selected marks); a row has no children. */
class ServerListAdapter(private val context: Context, private var servers: List<ServerInfo>) :
    BaseExpandableListAdapter() {

    fun updateData(list: List<ServerInfo>) {
        // Does not notify the list: the caller must call notifyDataSetChanged for the rows to
        // redraw.
        servers = list
    }

    override fun getGroupCount(): Int = servers.size

    override fun getChildrenCount(groupPosition: Int): Int = 0

    override fun getGroup(groupPosition: Int): Any = servers[groupPosition]

    override fun getChild(groupPosition: Int, childPosition: Int): Any = servers[groupPosition]

    /**
     * Ids are positions, which is why hasStableIds reports false.
     */
    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    override fun hasStableIds(): Boolean = false

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_server_group, parent, false)
        val server = servers[groupPosition]
        view.findViewById<TextView>(R.id.item_name)!!.text = server.nodeNames?.en ?: ""
        // 10001: not tested yet; 10000: no reply.
        view.findViewById<TextView>(R.id.item_delay)!!.text = when (server.delay) {
            // Any value other than the two reserved ones is printed with its unit, e.g. 85 shows
            // as "85 ms".
            10001 -> "--"
            10000 -> "N/A"
            else -> "${server.delay} ms"
        }
        // Any non-zero VIP value shows the badge.
        view.findViewById<View>(R.id.item_vip)!!.visibility = if (server.getIsVip() != 0) View.VISIBLE else View.GONE
        // A node without an id is never marked selected, whatever the stored id.
        val selectedId = MMKV.mmkvWithID("connection_data").decodeString("id", "")
        view.findViewById<View>(R.id.item_selected)!!.visibility =
            if (!server.id.isNullOrEmpty() && server.id == selectedId) View.VISIBLE else View.INVISIBLE
        val icon = server.enSimpleName ?: ""
        val flag = if (icon.startsWith("http")) icon
        else "file:///android_asset/flags/${icon.lowercase(Locale.getDefault())}@3x.png"
        Glide.with(context).load(flag).placeholder(R.drawable.ic_flag_united_kingdom)
            .transform(ImageTransform(context, 8, 0, 1, ContextCompat.getColor(context, R.color.gnt_gray), 15))
            .into(view.findViewById<ImageView>(R.id.item_flag)!!)
        return view
    }

    override fun getChildView(
        groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?
    ): View = getGroupView(groupPosition, false, convertView, parent)
}
