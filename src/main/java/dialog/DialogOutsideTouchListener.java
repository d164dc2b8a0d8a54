/*
 * Routes touches that land outside a dialog's content area back to the dialog as outside touches.
 * The content bounds are the content view's frame shifted by the rect's left and top, which are
 * captured once at construction. The touched view must therefore contain android.R.id.content.
 * Touches inside the bounds return false and are left to normal handling.
 */
package dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class DialogOutsideTouchListener implements View.OnTouchListener {
    public final Dialog dialog;
    public final int left;
    public final int top;
    public final int touchSlop;

    public DialogOutsideTouchListener(Dialog dialog, Rect rect) {
        this.dialog = dialog;
        this.left = rect.left;
        this.top = rect.top;
        // Read once and used to push forwarded touches just past the window edge on older
        // platforms.
        this.touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        View contentView = view.findViewById(android.R.id.content);
        int left = contentView.getLeft() + this.left;
        int top = contentView.getTop() + this.top;
        int width = contentView.getWidth() + left;
        int height = contentView.getHeight() + top;
        RectF rectF = new RectF(left, top, width, height);
        if (rectF.contains(motionEvent.getX(), motionEvent.getY())) {
            return false;
        }
        // Forward a copy of the touch to the dialog as an outside touch.
        MotionEvent forwardedEvent = MotionEvent.obtain(motionEvent);
        // Action 1 is ACTION_UP, which the copy relabels as ACTION_OUTSIDE (4).
        if (motionEvent.getAction() == 1) {
            forwardedEvent.setAction(4);
        }
        // Below API 28 the copy instead becomes ACTION_DOWN (0) at (-(slop+1), -(slop+1)). With a
        // slop of 8 that is (-9, -9), beyond the slop margin, so the dialog treats it as outside
        // its window.
        if (Build.VERSION.SDK_INT < 28) {
            forwardedEvent.setAction(0);
            int i = this.touchSlop;
            forwardedEvent.setLocation(-(i + 1), -(i + 1));
        }
        view.performClick();
        return this.dialog.onTouchEvent(forwardedEvent);
    }
}
