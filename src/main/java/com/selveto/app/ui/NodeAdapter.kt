/*
 * Builds a RecyclerView list of VPN nodes: a pinned smart-choice row, then one header row per
 * country tag followed by that tag's nodes. submitApiNodes rebuilds the flat items list and stores
 * the selected id, the VIP flag and the raw nodes, which NodeViewHolder reads through its adapter
 * reference while binding and handling clicks. Both row types inflate the same layout and show
 * only one of its two sections. For VIP users, node rows are converted with toVlessConfig and
 * passed to onSelectNode; for other users, node rows are dimmed and a click opens an upgrade
 * dialog. Companion helpers turn a two-letter tag into a flag emoji and a Simplified Chinese
 * country name.
 */
package com.selveto.app.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.selveto.app.R
import config.ConfigItem
import com.selveto.app.api.NodeItem
import java.util.Locale

class NodeAdapter(
    private val onSelectNode: (ConfigItem) -> Unit,
    private val onDeleteNode: (ConfigItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * getItemViewType returns TYPE_GROUP (0) for headers and TYPE_NODE (1) for node rows, and
         * onCreateViewHolder picks the holder from it.
         */
        const val TYPE_NODE = 1
        const val TYPE_GROUP = 0
        /** 锁定文字颜色 #AAAAAA */
        private const val COLOR_TEXT_DISABLED = "#AAAAAA"
        /** 可选文字颜色 #1A1A1A */
        private const val COLOR_TEXT_NORMAL = "#1A1A1A"

        // 由 tag 中的两位国家代码生成国旗 emoji
        fun flagEmoji(tag: String): String {
            // Each letter maps to a regional indicator symbol counted from U+1F1E6 for 'A': "jp"
            // becomes "JP", then U+1F1EF and U+1F1F5, a pair shown as a flag; anything not exactly
            // two ASCII letters, such as "OTHER" or "", gives "".
            val code = tag.uppercase(Locale.ROOT)
            if (code.length != 2 || code.any { it !in 'A'..'Z' }) return ""
            // Character.toChars returns a surrogate pair, because these code points lie above
            // U+FFFF.
            val first = Character.toChars(0x1F1E6 + (code[0] - 'A'))
            val second = Character.toChars(0x1F1E6 + (code[1] - 'A'))
            return String(first) + String(second)
        }

        // 由 tag 中的国家代码得到地区名称，无法识别时返回原 tag
        fun regionName(tag: String): String {
            // Only two-character tags are looked up, for example "us" gives the Chinese name for
            // the United States; any other length returns the tag unchanged and in its original
            // case, and an empty display name also falls back to the tag.
            val code = tag.uppercase(Locale.ROOT)
            if (code.length != 2) return tag
            return Locale("", code).getDisplayCountry(Locale.SIMPLIFIED_CHINESE).ifEmpty { tag }
        }
    }

    /**
     * A flat list whose indexes are the adapter positions: headers and nodes are interleaved, not
     * nested.
     */
    private val items = mutableListOf<ListItem>()   // GroupItem or NodeListItem
    /**
     * selectedId, isVip and cachedApiNodes are written by submitApiNodes (selectedId also by
     * submitData) and read by NodeViewHolder through its adapter field.
     */
    private var selectedId: String? = null
    private var isVip: Boolean = false
    /**
     * The smart-choice click draws a random node from this list.
     */
    private var cachedApiNodes: List<NodeItem> = emptyList()

    // ---------- 列表项 ----------
    sealed class ListItem

    // ---------- 分组 item ----------
    data class GroupItem(val name: String, val flag: String) : ListItem()

    // ---------- 单个节点 item ----------
    data class NodeListItem(val node: NodeItem) : ListItem()

    // ====================================================================
    // 数据提交
    // ====================================================================

    /** @param apiNodes API 返回的节点列表 */
    fun submitApiNodes(apiNodes: List<NodeItem>, selectedId: String?, isVip: Boolean) {
        this.selectedId = selectedId
        this.isVip = isVip
        this.cachedApiNodes = apiNodes
        /**
         * Clearing first means each call replaces the list, with the smart row (id -1, tag
         * "SMART") always at position 0.
         */
        items.clear()

        // 智能选择置顶
        items.add(NodeListItem(NodeItem(id = -1, tag = "SMART")))

        // 按国家分组
        val grouped = apiNodes.groupBy { it.tag.uppercase().ifEmpty { "OTHER" } }
        /**
         * groupBy keeps the order in which tags first appear, and tags are compared in upper case:
         * tags ["us","jp","US"] give a United States header with two nodes, then a Japan header
         * with one; empty tags fall under "OTHER", shown by name with no flag.
         */
        for ((groupKey, list) in grouped) {
            items.add(GroupItem(regionName(groupKey), flagEmoji(groupKey)))
            for (node in list) {
                items.add(NodeListItem(node))
            }
        }
        /**
         * The whole list is replaced, so every row is rebound.
         */
        notifyDataSetChanged()
    }

    /** 兼容旧签名：只更新选中 id 并刷新列表 */
    fun submitData(
        configs: List<ConfigItem>,
        selectedId: String?,
        lockedNodes: List<Pair<ConfigItem, String>> = emptyList()
    ) {
        // Only the selection changes; rows rebind with the existing items and VIP flag.
        this.selectedId = selectedId
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is GroupItem -> TYPE_GROUP
        is NodeListItem -> TYPE_NODE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_node, parent, false)
        // Both view types use the item_node layout, and each holder's bind chooses which section
        // is visible.
        return if (viewType == TYPE_GROUP) GroupViewHolder(v) else NodeViewHolder(v, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because getItemViewType and onCreateViewHolder map each item type to its
        // own holder class.
        when (val item = items[position]) {
            is GroupItem -> (holder as GroupViewHolder).bind(item)
            is NodeListItem -> (holder as NodeViewHolder).bind(item.node)
        }
    }

    // ====================================================================
    // Group ViewHolder — 区域分隔行
    // ====================================================================
    inner class GroupViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Declared inner, unlike NodeViewHolder, so it can reach the enclosing adapter without a
         * field.
         */
        private val layoutGroup: View = v.findViewById(R.id.layoutGroup)
        private val layoutItem: View = v.findViewById(R.id.layoutItem)
        private val tvName: TextView = v.findViewById(R.id.tvGroupName)

        fun bind(group: GroupItem) {
            // A header shows only the group section of the shared layout, with the flag and name
            // joined by two spaces.
            layoutGroup.visibility = View.VISIBLE
            layoutItem.visibility = View.GONE
            tvName.text = "${group.flag}  ${group.name}"
            layoutGroup.setOnLongClickListener(NodeLongClickListener(1))
        }
    }

    // ====================================================================
    // Node ViewHolder — 节点行
    // ====================================================================
    class NodeViewHolder(v: View, private val adapter: NodeAdapter) : RecyclerView.ViewHolder(v) {
        /**
         * A nested class that receives the adapter explicitly, so the static companion handlers
         * can read its state from the holder.
         */
        private val layoutGroup: View = v.findViewById(R.id.layoutGroup)
        private val layoutItem: View = v.findViewById(R.id.layoutItem)
        private val tvName: TextView = v.findViewById(R.id.tvNodeName)
        private val ivNodePin: ImageView = v.findViewById(R.id.ivNodePin)
        private val selectCircle: View = v.findViewById(R.id.selectCircle)
        private val ivCheck: ImageView = v.findViewById(R.id.ivCheck)

        /**
         * @param selected     是否为当前选中节点
         * @param isAvailable  是否可用（非VIP → false）
         */
        private fun applySelectState(selected: Boolean, isAvailable: Boolean) {
            // 文字颜色
            tvName.setTextColor(
                Color.parseColor(if (isAvailable) COLOR_TEXT_NORMAL else COLOR_TEXT_DISABLED)
            )
            // 整体透明度
            layoutItem.alpha = if (isAvailable) 1f else 0.45f

            // 选中状态
            if (selected && isAvailable) {
                // The filled circle and the check mark appear only when a row is both selected and
                // available, so an unavailable row never looks selected.
                selectCircle.setBackgroundResource(R.drawable.bg_select_circle_selected)
                ivCheck.visibility = View.VISIBLE
            } else {
                selectCircle.setBackgroundResource(R.drawable.bg_select_circle_unselected)
                ivCheck.visibility = View.GONE
            }
        }

        /**
         * The negative button has no listener and only dismisses the dialog.
         */
        private fun showVipDialog(v: View) {
            AlertDialog.Builder(v.context).apply {
                setTitle("会员专属节点")
                setMessage("该节点为会员专属，升级会员后即可使用全部节点。")
                setPositiveButton("去充值", ButtonClickListener(1, v))
                setNegativeButton("稍后", null)
            }.showStyled()
        }

        private fun showMsg(ctx: View, msg: String) {
            AlertDialog.Builder(ctx.context).setMessage(msg).setPositiveButton("确定", null).showStyled()
        }

        /**
         * Holders are recycled, so every branch sets visibility, icon, selection state and
         * listeners again.
         */
        fun bind(node: NodeItem) {
            layoutGroup.visibility = View.GONE
            layoutItem.visibility = View.VISIBLE

            // ── 智能选择 ──
            if (node.id == -1) {
                tvName.text = "智能选择"
                ivNodePin.clearColorFilter()
                ivNodePin.setImageResource(R.drawable.ic_network)
                val isAvail = true
                // The smart row counts as selected when no id is saved or the saved id is "-1",
                // and it is shown as available even for non-VIP users.
                val isSelected = adapter.selectedId == null || adapter.selectedId == "-1"
                applySelectState(isSelected, isAvail)

                layoutItem.setOnClickListener(DeviceClickListener(2, adapter, this))
                layoutItem.setOnLongClickListener(NodeLongClickListener(2))  // 吃掉长按事件，禁止任何菜单
                return
            }

            // ── API 节点：按国家区分图标、非VIP灰色 ──
            tvName.text = regionName(node.tag)
            // 从 tag 提取 emoji 国旗作为节点图标
            val emoji = flagEmoji(node.tag)
            // The flag is drawn into a square bitmap 32 dp wide: at density 2.75 that is 88 px
            // with a 66 px text size.
            val d = ivNodePin.context.resources.displayMetrics.density
            val sizePx = (32 * d).toInt()
            val bmp = android.graphics.Bitmap.createBitmap(sizePx, sizePx, android.graphics.Bitmap.Config.ARGB_8888)
            val cv = android.graphics.Canvas(bmp)
            val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                textSize = sizePx * 0.75f
                textAlign = android.graphics.Paint.Align.CENTER
            }
            val bx = sizePx / 2f
            // ascent() is negative, so subtracting half of ascent plus descent moves the baseline
            // down to centre the glyph vertically.
            val by = sizePx / 2f - (p.ascent() + p.descent()) / 2f
            // An unrecognised tag gives an empty emoji and leaves the icon blank; a new bitmap is
            // allocated on every bind.
            cv.drawText(emoji, bx, by, p)
            ivNodePin.clearColorFilter()
            ivNodePin.setImageDrawable(android.graphics.drawable.BitmapDrawable(ivNodePin.context.resources, bmp))

            if (adapter.isVip) {
                // VIP：选中逻辑 + 连接逻辑
                val isSelected = node.id.toString() == adapter.selectedId
                applySelectState(isSelected, isAvailable = true)

                layoutItem.setOnClickListener(EmailBindClickListener(node, adapter, this, 1))
            } else {
                // 非VIP：灰色，点击提示升级
                applySelectState(false, isAvailable = false)
                // Non-VIP rows are never shown as selected and only open the upgrade dialog.
                layoutItem.setOnClickListener { ctx -> showVipDialog(ctx) }
            }

            // 禁止长按删除菜单
            layoutItem.setOnLongClickListener(NodeLongClickListener(0))
        }

        // The bodies of the row listeners, static for the Java listeners that NodeAdapter registers
        companion object {
            /** 智能选择行（DeviceClickListener 2） */
            @JvmStatic
            fun onConfigClick(adapter: NodeAdapter, holder: NodeViewHolder, ctx: View) = with(adapter) {
                // For VIP users a random cached node is converted and relabelled with id "-1" and
                // the smart name, so the saved selection stays on the smart row while the actual
                // node can change on each click.
                with(holder) {
                    if (isVip) {
                        if (cachedApiNodes.isNotEmpty()) {
                            // 随机选取一个节点作为智能选择
                            val config = cachedApiNodes.random().toVlessConfig()
                                ?.let { ConfigItem.withIdAndName(it, "-1", "智能选择") }
                            // A node that toVlessConfig cannot convert shows a message instead of
                            // changing the selection.
                            if (config != null) onSelectNode(config) else showMsg(ctx, "节点解析失败")
                        } else {
                            showMsg(ctx, "暂无可用节点")
                        }
                    } else {
                        // Non-VIP users get the upgrade dialog here even though the smart row
                        // looks available.
                        showVipDialog(ctx)
                    }
                }
            }

            /** VIP 用户的节点行（EmailBindClickListener 1） */
            @JvmStatic
            fun onNodeClick(node: NodeItem, adapter: NodeAdapter, holder: NodeViewHolder, ctx: View) = with(adapter) {
                // VIP status is not checked here; bind decides which listener a row gets.
                with(holder) {
                    val config = node.toVlessConfig()
                    if (config != null) onSelectNode(config) else showMsg(ctx, "节点解析失败")
                }
            }

            /**
             * Returning true marks a long press as handled, so it goes no further.
             */
            @JvmStatic
            fun onItemLongClick(v: View): Boolean = true

            @JvmStatic
            fun onGroupLongClick(v: View): Boolean = true

            @JvmStatic
            fun onItemLongClickNoop(v: View): Boolean = true

            /** 会员提示框的"去充值"（ButtonClickListener 1） */
            @JvmStatic
            fun onVipDialogPositive(v: View, dialog: DialogInterface, which: Int) {
                // Starts VipActivity from the row's context.
                v.context.startActivity(Intent(v.context, VipActivity::class.java))
            }
        }
    }
}
