/*
 * Makes a plan card the selected one in VipActivity when it is tapped; the card's index is fixed
 * at construction.
 */
package com.selveto.app.ui;

import android.view.View;


/**
 * Plan card click handler in VipActivity.
 * VipActivity 中套餐卡片的点击回调（planIndex 和外部类）。
 */
public final class VipPlanClickListener implements View.OnClickListener {

    public final VipActivity activity;

    public final int planIndex;

    public VipPlanClickListener(VipActivity activity, int planIndex) {
        this.activity = activity;
        this.planIndex = planIndex;
    }

    @Override
    public final void onClick(View view) {
        VipActivity vipActivity = this.activity;
        // The index is stored before restyling so that updateCardStyles sees the new selection. It
        // is not range-checked here; VipPurchaseDialogClickListener checks it against the product
        // list when paying.
        vipActivity.selectedIndex = this.planIndex;
        vipActivity.updateCardStyles();
    }
}
