/*
 * Keeps NodeAdapter's list, VIP flag and selection in sync. caseId 0 takes a fresh NodeItem list
 * and keeps the current selection, while any other id takes a newly selected ConfigItem and
 * resubmits the stored userNodes.
 */
package com.selveto.app.ui

import com.selveto.app.api.NodeItem
import com.selveto.app.api.UserSession
import config.ConfigItem

class NodeListUpdater(private val activity: MainActivity, private val adapter: NodeAdapter, private val caseId: Int) : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (caseId) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val userNodes = p1 as List<NodeItem>
                val session: UserSession? = activity.viewModel.apiRepository.session
                // A null session counts as not VIP.
                val isVipUser = session != null && session.isVip
                val currentSelectedId = activity.viewModel.selectedConfig.value?.id
                adapter.submitApiNodes(userNodes, currentSelectedId, isVipUser)
                return Unit
            }
            else -> { val config = p1 as ConfigItem?
                val session: UserSession? = activity.viewModel.apiRepository.session
                val isVip = session != null && session.isVip
                val selectedId = config?.id
                // When no list has loaded yet, an empty list is submitted rather than null.
                adapter.submitApiNodes(activity.viewModel.userNodes.value ?: emptyList(), selectedId, isVip)
                return Unit
            }
        }
    }
}
