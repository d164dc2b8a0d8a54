/*
 * Handles a dialog button press, chosen by type: 0 treats the held view as a WebView and destroys
 * it before dismissing the dialog; any other value passes the view, dialog and button index to the
 * node holder's VIP handler.
 */
package com.selveto.app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;


public final class ButtonClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final View view;

    public ButtonClickListener(int i, View view) {
        this.type = i;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        View view = this.view;
        switch (this.type) {
            case 0:
                WebView webView = (WebView) view;
                webView.destroy();
                dialogInterface.dismiss();
                break;
            default:
                NodeAdapter.NodeViewHolder.onVipDialogPositive(view, dialogInterface, i);
                break;
        }
    }
}
