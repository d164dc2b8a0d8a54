/*
 * Product list reply; isSuccess holds only for code 200, so the default of -1 reads as failure.
 */
package com.selveto.app.api

// ─── 产品配置 ───

/** 商品列表数据包装 */
data class ProductListData(
    val data: List<ProductItem> = emptyList(),
    val msg: String = "",
    val code: Int = -1,
) {
    val isSuccess: Boolean get() = code == 200
}
