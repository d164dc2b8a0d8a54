package com.selveto.app.ui;

import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwnerKt;

import com.selveto.app.api.NodeItem;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;


/**
 * Type 0 validates an email and sends a binding code; other types send a node-row click to the
 * node adapter, with the three fields read as item, adapter and holder.
 */
public final class EmailBindClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;
    public final Object view;
    public final Object event;

    public EmailBindClickListener(Object obj, Object obj2, Object obj3, int i) {
        this.type = i;
        this.target = obj;
        this.view = obj2;
        this.event = obj3;
    }

    @Override
    public final void onClick(View view) {
        int i = this.type;
        Object obj = this.event;
        Object obj2 = this.view;
        Object obj3 = this.target;
        switch (i) {
            case 0:
                EditText editText = (EditText) obj3;
                BindEmailActivity bindEmailActivity = (BindEmailActivity) obj2;
                TextView textView = (TextView) obj;
                int i2 = BindEmailActivity.initState;
                Intrinsics.checkNotNullParameter(bindEmailActivity, "this$0");
                // Surrounding whitespace is trimmed before validation and is never sent.
                String string = StringsKt.trim(editText.getText().toString()).toString();
                // Empty input is silently ignored, with no message shown.
                if (!(string.length() == 0)) {
                    if (Patterns.EMAIL_ADDRESS.matcher(string).matches()) {
                        textView.setEnabled(false);
                        // The button stays disabled until the coroutine re-enables it, which stops
                        // repeated sends; it gets the same edit and button views.
                        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(bindEmailActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> BindEmailSendCodeCoroutineKt.bindEmailSendCodeCoroutine(bindEmailActivity, string, editText, textView, c));
                    } else {
                        bindEmailActivity.showMessage("请输入正确邮箱", null);
                    }
                }
                break;
            default:
                NodeItem nodeItem = (NodeItem) obj3;
                NodeAdapter nodeAdapter = (NodeAdapter) obj2;
                NodeAdapter.NodeViewHolder nodeViewHolder = (NodeAdapter.NodeViewHolder) obj;
                NodeAdapter.NodeViewHolder.onNodeClick(nodeItem, nodeAdapter, nodeViewHolder, view);
                break;
        }
    }
}
