package com.selveto.app.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

/** A notice sheet at the bottom of a window; MainActivity.handleBackPress finds it by its tag and closes it. */
object BottomNoticeDialog {

    class BottomSheetView(context: Context) : FrameLayout(context) {
        init {
            tag = "bottom_sheet"
        }

        /** Slides the sheet down, then takes it off the window. */
        fun animateDismiss() {
            // Slides down by the sheet's own height so it leaves the window fully. It is removed
            // only after the animation ends.
            animate().translationY(height.toFloat()).setDuration(200)
                .withEndAction { (parent as? ViewGroup)?.removeView(this) }
                .start()
        }
    }
}
