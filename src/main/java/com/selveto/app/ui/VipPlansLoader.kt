/*
 * Fetches the product list, replaces the activity's products and cached card view lists, then
 * rebuilds the plan grid as horizontal rows and hides the progress bar. Products are laid out two
 * per row, and with an odd count the first product gets a row of its own, marked by the last
 * createProductCard argument. On Error the existing cards are left in place and a message is
 * shown.
 */
package com.selveto.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.selveto.app.R
import com.selveto.app.api.ApiResult

/**
 * 加载套餐列表协程。
 */
internal class VipPlansLoader(
    private val activity: VipActivity,
    private val progressBar: ProgressBar
) {
    suspend fun run() {
        val result = activity.mainViewModel.apiRepository.getProducts()

        when (result) {
            is ApiResult.Success -> {
                // Cleared before refilling so a repeated load does not duplicate plans.
                activity.products.clear()
                activity.products.addAll(result.data.data)

                val container = activity.findViewById<LinearLayout>(R.id.planContainer)
                container.removeAllViews()
                // These lists are emptied together with removeAllViews so they hold no cards that
                // are gone from the container.
                activity.cardViews.clear()
                activity.titleViews.clear()
                activity.priceViews.clear()
                activity.averageViews.clear()
                activity.dividerViews.clear()

                val density = activity.resources.displayMetrics.density
                // Converts dp to px: at density 3.0 a card is 270 px tall with 15 px margins, and
                // toInt truncates fractions.
                val cardHeightPx = (90 * density).toInt()
                val cardMarginPx = (5 * density).toInt()

                // 默认选中季度
                val quarterIndex = activity.products.indexOfFirst { product ->
                    product.label.contains("quarter", ignoreCase = true)
                }
                // indexOfFirst returns -1 when no label contains quarter, so the first product is
                // selected, and an empty list also gives 0.
                activity.selectedIndex = if (quarterIndex >= 0) quarterIndex else 0

                val isOddCount = activity.products.size % 2 != 0
                val hasFirstFullWidthRow = isOddCount && activity.products.isNotEmpty()
                // Example: 5 products give a full-width row for index 0, then rows (1,2) and
                // (3,4), while 4 products give rows (0,1) and (2,3).
                val firstSingleColumnIndex = if (hasFirstFullWidthRow) 1 else 0

                // 奇数个套餐时，第一个单独占一行
                if (isOddCount && activity.products.isNotEmpty()) {
                    val row = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }
                    val card = activity.createProductCard(0, cardHeightPx, cardMarginPx, true)
                    row.addView(card)
                    container.addView(row)
                }

                // 其余两个一行
                for (i in firstSingleColumnIndex until activity.products.size step 2) {
                    val row = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    }

                    val leftCard = activity.createProductCard(i, cardHeightPx, cardMarginPx, false)
                    row.addView(leftCard)

                    if (i + 1 < activity.products.size) {
                        val rightCard = activity.createProductCard(i + 1, cardHeightPx, cardMarginPx, false)
                        row.addView(rightCard)
                    } else {
                        val spacer = View(activity).apply {
                            // Width 0 with weight 1 lets the spacer take a weighted share of the
                            // row, keeping the right slot open.
                            layoutParams = LinearLayout.LayoutParams(0, cardHeightPx, 1f).apply {
                                setMargins(cardMarginPx, cardMarginPx, cardMarginPx, cardMarginPx)
                            }
                        }
                        row.addView(spacer)
                    }

                    container.addView(row)
                }

                // Called after all cards exist so the styling can reflect the selectedIndex set
                // above.
                activity.updateCardStyles()
            }

            is ApiResult.Error -> {
                activity.showMessage("套餐加载失败", null)
            }
        }

        // Reached after both branches, so the spinner hides on success and on Error, but it stays
        // visible if getProducts throws.
        progressBar.visibility = android.view.View.GONE
    }
}
