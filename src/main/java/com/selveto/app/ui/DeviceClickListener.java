/*
 * Dispatches a view click to one of four behaviours chosen by an action code, with first and
 * second holding the objects that behaviour needs, cast back at click time. Action 0 forwards to
 * DeviceAdapter, action 2 to NodeAdapter's view holder, and the default shows a toast in
 * TestClickActivity. Action 1 runs MainActivity's manual refresh: when logged in it refreshes the
 * session, loads nodes and launches ManualRefresh in the view model scope. It then spins the
 * button and starts a five-second BindPhoneCountDownTimer that ends the spin.
 */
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
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;


public final class DeviceClickListener implements View.OnClickListener {

    /**
     * The types depend on action; a pair that does not match its action throws ClassCastException
     * in onClick.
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
                // Disabled first so repeated taps cannot stack refreshes; the five-second timer
                // below re-enables it.
                redBtn.setEnabled(false);
                MainViewModel vm = activity.getViewModel();
                // When logged out, no refresh runs, but the spin and the timer below still do.
                if (vm.apiRepository.isLoggedIn()) {
                    vm.refreshSession();
                    vm.loadNodes();
                    // Launched in the view model's scope, so it can outlive a recreated activity
                    // but is cancelled when the view model is cleared.
                    BuildersKt.launch(ViewModelKt.getViewModelScope(vm), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new ManualRefresh(vm).run(cont));
                }
                // Rotates around the view centre and repeats without end, so the timer's
                // clearAnimation is what stops it.
                Animation anim = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                anim.setDuration(800L);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setInterpolator(new LinearInterpolator());
                redBtn.startAnimation(anim);
                // stops the spin and re-enables the button after five seconds
                (new BindPhoneCountDownTimer(redBtn)).start();
                return;
            }
            case 2: {
                // Here second is the holder and first the adapter, the reverse of what
                // onConfigClick's argument order might suggest.
                NodeAdapter.NodeViewHolder holder = (NodeAdapter.NodeViewHolder) this.second;
                NodeAdapter adapter = (NodeAdapter) this.first;
                NodeAdapter.NodeViewHolder.onConfigClick(adapter, holder, view);
                return;
            }
            default: {
                TestClickActivity testActivity = (TestClickActivity) this.first;
                String details = (String) this.second;
                // The fixed success line is prefixed to the details string, so the details appear
                // on the second line of the toast.
                Toast.makeText(testActivity, "✅ 点击成功！\n".concat(details), Toast.LENGTH_LONG).show();
            }
        }
    }
}
