/*
 * Casts its argument to ConfigItem and shows a confirmation dialog naming that node. Only the
 * confirm button, through DeleteConfigClickListener, acts on the node, and a non-ConfigItem
 * argument throws at the cast.
 */
package com.selveto.app.ui

import androidx.appcompat.app.AlertDialog
import config.ConfigItem

class DeleteNodeDialog(private val activity: MainActivity) : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        val node = p1 as ConfigItem
        AlertDialog.Builder(activity)
            .setTitle("删除节点")
            .setMessage("确认删除 \"${node.name}\"?")
            .setPositiveButton("删除", DeleteConfigClickListener(activity, node))
            .setNegativeButton("取消", null)
            .showDialog()
        return Unit
    }
}
