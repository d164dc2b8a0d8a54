/*
 * Fetches the node list and publishes it. It then converts the nodes to configs and syncs the
 * config store so that it holds exactly the converted set, and reloads the selected config. The
 * finally block resets refreshingLive on every exit path.
 */
package com.selveto.app.ui

import android.util.Log
import com.selveto.app.api.ApiResult

/**
 * 从接口刷新节点列表
 */
class NodeRefresher(private val viewModel: MainViewModel) {
    suspend fun refreshNodesFromApi() {
        try {
            Log.d("NodeDebug", "refreshNodesFromApi: calling getNodeList…")
            val result = viewModel.apiRepository.getNodeList()
            if (result !is ApiResult.Success) {
                if (result is ApiResult.Error) {
                    Log.e("NodeDebug", "getNodeList ERROR: code=${result.code} msg=${result.message}")
                }
                return
            }
            val nodes = result.data.nodes
            Log.d("NodeDebug", "getNodeList SUCCESS: nodes.size=${nodes.size}")
            // An empty list returns before the store is touched, so the existing configs stay in
            // place.
            if (nodes.isEmpty()) return

            viewModel.userLive.postValue(nodes)

            // 转换为 VlessConfig
            val newConfigs = nodes.mapNotNull { it.toVlessConfig() }
            if (newConfigs.isEmpty()) return

            val store = viewModel.configStore
            // For example, if the store holds a and b and the fetch gives b and c, then a is
            // removed and b and c are upserted.
            val toRemove = store.getConfigs().filter { old -> newConfigs.none { it.id == old.id } }
            toRemove.forEach { store.removeConfig(it.id) }
            newConfigs.forEach { store.upsertConfig(it) }
            // The selection is reloaded after the store changes, because the selected config may
            // have just been removed.
            viewModel.loadSelectedConfig()
        } catch (e: Exception) {
            Log.e("NodeDebug", "refreshNodesFromApi exception", e)
        } finally {
            // This also runs after the early returns above.
            viewModel.refreshingLive.postValue(false)
        }
    }

}
