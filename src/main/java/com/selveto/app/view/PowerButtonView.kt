package com.selveto.app.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The home screen's round power button; `isOn` tells whether the tunnel is connected. */
class PowerButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * A plain field. Setting it changes nothing on screen in this class.
     */
    var isOn: Boolean = false
}
