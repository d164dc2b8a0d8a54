/*
 * Builds, entirely in code, a scrolling diagnostic page that checks whether plain click listeners
 * fire on this device and collects touch and window data. onCreate stacks a header, four buttons,
 * a divider and an instructions text in one vertical LinearLayout inside a ScrollView, and sets
 * the scroll view as content last. The touch button only logs MotionEvent data to Logcat and lets
 * the event continue. The insets button logs window attributes and inset sizes and then shows a
 * toast. Click handling of the main and last buttons is delegated to DeviceClickListener and
 * TestClickListener, and bar heights come from framework dimension resources looked up by name.
 */
package com.selveto.app.ui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/**
 * 点击测试 Activity
 * 用于验证普通 OnClickListener 按钮能否正常响应点击
 */
class TestClickActivity : AppCompatActivity() {

    /**
     * createLayoutParams gives full-width params with the given height, either a pixel count such
     * as 150 or WRAP_CONTENT, and 8 px top and bottom margins; setMargins takes raw pixels, so the
     * spacing is not scaled by density.
     */
    companion object {
        /**
         * Round number embedded both in the header text and in the label passed to the main
         * button's listener, so changing it updates both strings.
         */
        const val DEFAULT_ROUND = 0

        // 辅助方法
        @JvmStatic
        fun createLayoutParams(height: Int) = LinearLayout.LayoutParams(
            MATCH_PARENT, height
        ).apply { setMargins(0, 8, 0, 8) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 用代码构建布局
        val scroll = ScrollView(this)
        // Padding values are raw pixels, so the 48/64 px insets look smaller on denser screens.
        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 64, 48, 64)
            setBackgroundColor(Color.WHITE)
        }
        // The scroll view holds only this one child, as ScrollView allows; every other view is
        // added to mainLayout.
        scroll.addView(mainLayout)

        // 标题区
        mainLayout.addView(TextView(this).apply {
            // SDK level, brand and model are read once when the page is created, so the header
            // stays the same until the activity is recreated.
            text = "Android API ${Build.VERSION.SDK_INT}\nBrand: ${Build.BRAND} ${Build.MODEL}\n\n" +
                "当前测试：第${DEFAULT_ROUND}轮：纯净模式（无任何配置）\n\n" +
                "如果下方按钮可以点击 → 该配置 ✅ 正常\n" +
                "如果无法点击 → 该配置 ❌ 是问题根因"
            textSize = 14f
            setTextColor(Color.parseColor("#1A1A1A"))
            layoutParams = createLayoutParams(WRAP_CONTENT)
        })

        // ────────────────────────────────────
        // 主测试按钮 — 普通 OnClickListener
        // ────────────────────────────────────
        val testButton = Button(this).apply {
            text = "▶ 点击我（主测试按钮）"
            textSize = 20f
            setBackgroundColor(Color.parseColor("#4CAF50"))
            setTextColor(Color.WHITE)
            // 150 px tall, fixed in pixels rather than dp, like the other button heights.
            layoutParams = createLayoutParams(150)
            // Click handling is delegated to DeviceClickListener, which gets this activity and the
            // same round label shown in the header.
            setOnClickListener(
                DeviceClickListener(3, this@TestClickActivity, "第${DEFAULT_ROUND}轮：纯净模式（无任何配置）")
            )
        }
        mainLayout.addView(testButton)

        // ────────────────────────────────────
        // 触摸测试按钮 — 记录触摸坐标
        // ────────────────────────────────────
        val touchTest = Button(this).apply {
            text = "🔍 触摸坐标检测"
            textSize = 16f
            setBackgroundColor(Color.parseColor("#2196F3"))
            setTextColor(Color.WHITE)
            layoutParams = createLayoutParams(120)
            // Logs every touch event the button receives. offsetY is the top window inset minus
            // the raw screen Y: an inset of 80 with rawY 300 gives -220. The inset falls back to 0
            // when the window, decor view or insets are null.
            setOnTouchListener { _: View, event: MotionEvent ->
                Log.d("TouchTest", "ACTION=${event.action} " +
                    "raw=(${event.rawX}, ${event.rawY}) " +
                    "loc=(${event.x}, ${event.y}) " +
                    "pressure=${event.pressure} " +
                    "offsetY=${(window?.decorView?.rootWindowInsets?.systemWindowInsetTop ?: 0) - event.rawY}")
                // Because the touch is not consumed, the button still goes through its normal
                // pressed state and click handling.
                false // 返回 false 继续传递事件
            }
        }
        mainLayout.addView(touchTest)

        // ────────────────────────────────────
        // Window & WindowInsets 检测按钮
        // ────────────────────────────────────
        val testInsets = Button(this).apply {
            text = "📊 Window & Insets 信息"
            textSize = 14f
            setBackgroundColor(Color.parseColor("#9C27B0"))
            setTextColor(Color.WHITE)
            layoutParams = createLayoutParams(120)
            setOnClickListener {
                // The window and its insets are read at click time, after the view is attached;
                // each may still be null, in which case it prints as null or N/A.
                val w = window
                val insets = w?.decorView?.rootWindowInsets
                // trimIndent strips the common leading indentation, so each value line starts at
                // column zero in Logcat.
                val info = """
                    Window Flags: ${w?.attributes?.flags}
                    DimAmount: ${w?.attributes?.dimAmount}
                    Status Bar H: ${statusBarHeight()}
                    Nav Bar H: ${navBarHeight()}
                    Decor Top: ${insets?.systemWindowInsetTop ?: "N/A"}
                    Decor Bottom: ${insets?.systemWindowInsetBottom ?: "N/A"}
                    Density: ${resources.displayMetrics.density}
                    Screen W: ${resources.displayMetrics.widthPixels}
                    Screen H: ${resources.displayMetrics.heightPixels}
                """.trimIndent()
                Log.d("WindowTest", "Window & Insets Info:\n$info")
                // The toast only points to Logcat; the values themselves are not shown on screen.
                Toast.makeText(this@TestClickActivity, "详细信息已输出到 Logcat (tag: WindowTest)", Toast.LENGTH_LONG).show()
            }
        }
        mainLayout.addView(testInsets)

        // 分割线
        mainLayout.addView(TextView(this).apply {
            text = "\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"
            gravity = Gravity.CENTER
            setTextColor(Color.LTGRAY)
            layoutParams = createLayoutParams(WRAP_CONTENT)
        })

        // ────────────────────────────────────
        // 跳转到 MainActivity 测试
        // ────────────────────────────────────
        val gotoMain = Button(this).apply {
            text = "跳转到 MainActivity →"
            textSize = 14f
            setBackgroundColor(Color.parseColor("#FF5722"))
            setTextColor(Color.WHITE)
            layoutParams = createLayoutParams(100)
            // Click handling is delegated to TestClickListener, given this activity and the value
            // 1.
            setOnClickListener(TestClickListener(this@TestClickActivity, 1))
        }
        mainLayout.addView(gotoMain)

        // 说明
        mainLayout.addView(TextView(this).apply {
            text = "操作步骤：\n" +
                "1. 先点「主测试按钮」确认本页可点击\n" +
                "2. 点「触摸坐标检测」—— 看偏差Y是否在0~120之间\n" +
                "3. 点「Window & Insets 信息」—— 记录数值\n" +
                "4. 把数值发给开发者，或跳到 MainActivity 测试\n\n" +
                "Logcat tag: TouchTest / WindowTest"
            textSize = 12f
            setTextColor(Color.parseColor("#666666"))
            layoutParams = createLayoutParams(WRAP_CONTENT)
        })

        // The content view is set only after all children are added, so the whole tree is attached
        // in one step.
        setContentView(scroll)
    }

    /**
     * Looks up the framework's status_bar_height dimension by name. getIdentifier returns 0 when
     * the name is missing, and the method then reports 0 instead of reading an invalid id.
     */
    private fun statusBarHeight(): Int {
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Same lookup as statusBarHeight, for navigation_bar_height; the value is the resource size,
     * not a measured bar.
     */
    private fun navBarHeight(): Int {
        val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }
}
