package com.selveto.app.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelKt;

import com.selveto.app.api.DeviceItem;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;


public final class DeviceClickListener implements View.OnClickListener {

    /**
     * The meaning and type of first and second depend on action, and each branch casts them
     * accordingly; a mismatched pairing throws ClassCastException.
     */
    public final Object first;
    public final Object second;
    public final int action; // 0 = DeviceAdapter, 1 = MainActivity refresh, 2 = NodeAdapter, other = TestClickActivity toast

    public DeviceClickListener(int action, Object first, Object second) {
        this.action = action;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                DeviceAdapter.onDeviceClick((DeviceAdapter) this.first, (DeviceItem) this.second, view);
                return;
            case 1: {
                ImageView redBtn = (ImageView) this.first;
                MainActivity activity = (MainActivity) this.second;
                int initialState = MainActivity.INITIAL_STATE;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The button stays disabled until the timer below re-enables it, which limits
                // refreshes to one per five seconds.
                redBtn.setEnabled(false);
                MainViewModel vm = activity.getViewModel();
                // The network refresh happens only when logged in. The spin and the timer run
                // either way.
                if (vm.apiRepository.isLoggedIn()) {
                    vm.refreshSession();
                    vm.loadNodes();
                    BuildersKt.launch(ViewModelKt.getViewModelScope(vm), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new ManualRefresh(vm).run(cont));
                }
                // Relative pivot 0.5/0.5 rotates around the view centre. A repeat count of -1 is
                // infinite, so the timer's clearAnimation is what stops it.
                Animation anim = new RotateAnimation(0.0F, 360.0F, 1, 0.5F, 1, 0.5F);
                anim.setDuration(800L);
                anim.setRepeatCount(-1);
                anim.setInterpolator(new LinearInterpolator());
                redBtn.startAnimation(anim);
                // stops the spin and re-enables the button after five seconds
                (new BindPhoneCountDownTimer(redBtn)).start();
                return;
            }
            case 2: {
                NodeAdapter.NodeViewHolder adapter = (NodeAdapter.NodeViewHolder) this.second;
                NodeAdapter instance = (NodeAdapter) this.first;
                NodeAdapter.NodeViewHolder.onConfigClick(instance, adapter, view);
                return;
            }
            default: {
                TestClickActivity activity3 = (TestClickActivity) this.first;
                String details = (String) this.second;
                int defaultRound = TestClickActivity.DEFAULT_ROUND;
                Intrinsics.checkNotNullParameter(activity3, "this$0");
                // second carries the active-test description appended to the toast.
                Intrinsics.checkNotNullParameter(details, "$activeTests");
                Toast.makeText(activity3, "✅ 点击成功！\n".concat(details), 1).show();
            }
        }
    }
}
