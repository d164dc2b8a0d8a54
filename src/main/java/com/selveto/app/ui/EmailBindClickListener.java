/*
 * Routes taps from two screens through one handler, casting the three untyped slots according to
 * the type code. Type 0 checks a trimmed email from the bind-email screen. If it matches the
 * platform email pattern, it disables the send control and launches a code-sending coroutine on
 * the activity's lifecycle scope. Any other type forwards a node, its adapter and its view holder
 * to the node click handler.
 */
package com.selveto.app.ui;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.selveto.app.api.NodeItem;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;


public final class EmailBindClickListener implements View.OnClickListener {
    public final int type;
    /**
     * For type 0 the slots must hold the EditText, the BindEmailActivity and the TextView, in that
     * order; an object of the wrong type fails with a ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public EmailBindClickListener(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                EditText editText = (EditText) this.first;
                BindEmailActivity bindEmailActivity = (BindEmailActivity) this.second;
                TextView textView = (TextView) this.third;
                String string = StringsKt.trim(editText.getText().toString()).toString();
                // Input that is empty after trimming is ignored, with no message shown.
                if (!(string.length() == 0)) {
                    if (Patterns.EMAIL_ADDRESS.matcher(string).matches()) {
                        // Disabled before launching, so repeated taps cannot start more sends
                        // while one is pending.
                        textView.setEnabled(false);
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(bindEmailActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> BindEmailSendCodeCoroutineKt.bindEmailSendCodeCoroutine(bindEmailActivity, string, editText, textView, c));
                    } else {
                        bindEmailActivity.showMessage("请输入正确邮箱", null);
                    }
                }
                break;
            default:
                NodeItem nodeItem = (NodeItem) this.first;
                NodeAdapter nodeAdapter = (NodeAdapter) this.second;
                NodeAdapter.NodeViewHolder nodeViewHolder = (NodeAdapter.NodeViewHolder) this.third;
                NodeAdapter.NodeViewHolder.onNodeClick(nodeItem, nodeAdapter, nodeViewHolder, view);
                break;
        }
    }
}
