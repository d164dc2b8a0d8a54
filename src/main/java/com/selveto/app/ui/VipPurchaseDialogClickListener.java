/*
 * Handles the VipActivity dialogs by action code. Action 0 turns the chosen payment option into a
 * channel and starts payment for the selected product. Any other action reloads the product list.
 */
package com.selveto.app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import androidx.lifecycle.LifecycleOwnerKt;

import com.selveto.app.R;
import com.selveto.app.api.ProductItem;

import java.util.ArrayList;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;


/**
 * Dialog click handler for VipActivity.
 * VipActivity 中弹窗点击的回调。
 */
public final class VipPurchaseDialogClickListener implements DialogInterface.OnClickListener {

    public final VipActivity activity;

    public final int action; // 0 = pay with the chosen channel, other = reload products

    public VipPurchaseDialogClickListener(VipActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                VipActivity activity = this.activity;
                // which is the position of the picked item: item 0 maps to wxpay and every other
                // position to alipay, so which = 1 gives alipay.
                String channel = which == 0 ? "wxpay" : "alipay";
                ArrayList products = activity.products;
                // Guards the index set by the plan cards: with 3 products, selectedIndex 3 fails
                // the size check and shows the choose-a-plan message instead of throwing.
                if (!products.isEmpty() && activity.selectedIndex < products.size()) {
                    ProductItem selected = (ProductItem) products.get(activity.selectedIndex);
                    ProgressBar progressBar = activity.findViewById(R.id.progressVip);
                    // The bar is shown before the launch and handed to the coroutine along with
                    // the product and the channel.
                    progressBar.setVisibility(View.VISIBLE);
                    // The lifecycle scope cancels the payment coroutine if the activity is
                    // destroyed.
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> VipPaymentCoroutineKt.vipPaymentCoroutine(activity, selected, channel, progressBar, c));
                } else {
                    activity.showMessage("请先选择套餐", null);
                }
                return;
            }
            default: {
                VipActivity activity = this.activity;
                // Neither the dialog nor which is used in this branch.
                activity.loadProducts();
            }
        }
    }
}
