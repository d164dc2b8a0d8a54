/*
 * Shows the VIP membership page: the member's status from the repository session, plan cards built
 * from products, and buttons that open a payment-method dialog. onCreate checks login first and
 * returns early when logged out, so none of the listeners or plan loading below the check is set
 * up. VipPlansLoader is run while progressVip is visible. createProductCard builds one card per
 * product index and appends its views to five parallel lists, which updateCardStyles walks by
 * index to highlight selectedIndex. Payment confirmation runs through startServerPolling, and
 * refreshVipStatus redraws the status text on create and, when needsRefresh is set, on resume.
 */
package com.selveto.app.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.selveto.app.R
import com.selveto.app.api.ProductItem
import com.selveto.app.api.parseUtcToBeijing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VipActivity : AppCompatActivity() {

    /**
     * Supplies apiRepository, the only part of the view model used here, for the login check and
     * for the session read by refreshVipStatus.
     */
    val mainViewModel: MainViewModel by viewModels()

    // 套餐数据
    @JvmField val products = ArrayList<ProductItem>()
    /**
     * cardViews, titleViews, priceViews, averageViews and dividerViews are parallel lists.
     * createProductCard appends one entry to each per card, so index i in every list belongs to
     * the same card, and updateCardStyles relies on their sizes matching.
     */
    val cardViews = mutableListOf<androidx.cardview.widget.CardView>()
    val titleViews = mutableListOf<TextView>()
    val priceViews = mutableListOf<TextView>()
    val averageViews = mutableListOf<TextView>()
    val dividerViews = mutableListOf<View>()
    /**
     * Index into cardViews of the highlighted plan; it starts at the first card and selectPlan
     * changes it.
     */
    @JvmField var selectedIndex = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)
        
        // Called before the login check, so it also applies on the logged-out path.
        padBelowStatusBar(this, R.id.vipTopBar)
        
        // 检查登录
        if (!mainViewModel.apiRepository.isLoggedIn()) {
            showMessage("请先登录") {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            return
        }
        
        val ivBack = findViewById<View>(R.id.ivBack)
        ivBack.setOnClickListener(VipClickListener(this, 0))
        
        // 立即购买
        val btnBuyNow = findViewById<View>(R.id.btnBuyNow)
        // The button is disabled for 1000 ms after a tap, so a quick double tap cannot open two
        // payment dialogs.
        btnBuyNow.setOnClickListener { v ->
            v.isEnabled = false
            showPaymentDialog()
            v.postDelayed({ v.isEnabled = true }, 1000)
        }
        
        // 续费
        val btnRenewVip = findViewById<TextView>(R.id.btnRenewVip)
        // Same one-second guard as the buy button; both buttons open the same payment dialog.
        btnRenewVip.setOnClickListener { v ->
            v.isEnabled = false
            showPaymentDialog()
            v.postDelayed({ v.isEnabled = true }, 1000)
        }
        // Background and text color are set in code and override whatever the layout gives this
        // button.
        btnRenewVip.setBackgroundResource(R.drawable.bg_btn_renew_warm)
        btnRenewVip.setTextColor(android.graphics.Color.WHITE)
        
        // 初始化状态
        refreshVipStatus()
        
        // 加载套餐
        val progressVip = findViewById<ProgressBar>(R.id.progressVip)
        // The spinner is shown before the coroutine starts; VipPlansLoader receives it, and
        // nothing in this class hides it.
        progressVip.visibility = View.VISIBLE
        lifecycleScope.launch {
            VipPlansLoader(this@VipActivity, progressVip).run()
        }
    }
    
    /**
     * Starts true, so the first onResume after onCreate refreshes the status a second time;
     * setting it back to true makes the next resume refresh once.
     */
    var needsRefresh = true

    var pendingTradeNo = ""
    
    override fun onResume() {
        super.onResume()
        // The flag is cleared before refreshing, so each request produces one refresh however many
        // resumes follow.
        if (needsRefresh) {
            needsRefresh = false
            refreshVipStatus()
        }
    }

    /**
     * Builds a new VipPlansLoader on each call, looking the spinner up by id, and suspends until
     * its run finishes.
     */
    suspend fun fetchVipProducts() = VipPlansLoader(this, findViewById(R.id.progressVip)).run()

    /** "I have paid": asks the server about the pending trade until it reports it paid (VipPaymentCheck then returns RESULT_OK). */
    fun startServerPolling() {
        // Each call launches its own loop: check, then wait 3000 ms. The loop condition stops it
        // once the activity is finishing, and lifecycleScope cancels it when the activity is
        // destroyed, including during the delay.
        lifecycleScope.launch {
            while (!isFinishing && !isDestroyed) {
                VipPaymentCheck(this@VipActivity).check()
                delay(3000)
            }
        }
    }

    /**
     * Both dialogs built in this class go through DialogHelper.show.
     */
    fun showDialog(builder: AlertDialog.Builder) = DialogHelper.show(builder)

    fun loadProducts() {
        // Skips work once the activity is finishing, so no load starts for a page that is closing.
        if (isFinishing || isDestroyed) return
        lifecycleScope.launch {
            fetchVipProducts()
        }
    }

    fun createProductCard(productIndex: Int, cardHeightPx: Int, marginPx: Int, horizontal: Boolean): androidx.cardview.widget.CardView {
        // productIndex must be a valid index into products; otherwise this throws before any view
        // is built.
        val p = products[productIndex]
        val density = resources.displayMetrics.density
        // Corner radius of 14 dp in pixels, e.g. 42 px at density 3; updateCardStyles uses the
        // same radius for its drawables.
        val radiusDp = 14 * density

        val cardView = androidx.cardview.widget.CardView(this).apply {
            radius = radiusDp
            cardElevation = 0f
            setCardBackgroundColor(android.graphics.Color.parseColor("#FFFBF0"))
            // A horizontal card is a full-width row of fixed height; otherwise, width 0 with
            // weight 1 makes the cards share one row equally.
            val lp = if (horizontal) {
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cardHeightPx)
            } else {
                LinearLayout.LayoutParams(0, cardHeightPx, 1f)
            }
            lp.setMargins(marginPx, marginPx, marginPx, marginPx)
            layoutParams = lp
        }

        if (horizontal) {
            val horizontalLayout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                val padH = (16 * density).toInt()
                val padV = (10 * density).toInt()
                setPadding(padH, padV, padH, padV)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            val logoContainer = FrameLayout(this).apply {
                val logoSize = (46 * density).toInt()
                val lp = LinearLayout.LayoutParams(logoSize, logoSize)
                lp.marginEnd = (14 * density).toInt()
                layoutParams = lp
            }
            val logoImageView = ImageView(this).apply {
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setImageResource(R.drawable.ic_weeks)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            logoContainer.addView(logoImageView)

            val tvTitle = TextView(this).apply {
                text = p.value
                textSize = 16f
                setTextColor(Color.parseColor("#3D2200"))
                setTypeface(typeface, Typeface.BOLD)
                // Width 0 with weight 1 (and -2, WRAP_CONTENT, as height) lets the title take the
                // space left between the logo and the price column.
                val lp = LinearLayout.LayoutParams(0, -2)
                lp.weight = 1f
                layoutParams = lp
            }

            // Whole prices drop the decimal part: 30.0 gives ¥30/月, while 29.9 keeps its default
            // Double form, ¥29.9/月.
            val priceIsInt = (p.price == p.price.toLong().toDouble())
            val priceText = "¥${if (priceIsInt) p.price.toLong().toString() else p.price}/月"
            val avgIsInt = (p.average == p.average.toLong().toDouble())
            // Averages get the same whole-number test, but fractional ones are rounded to two
            // places: 0.333 gives 0.33元/天, and 1.0 gives 1元/天.
            val avgText = if (avgIsInt) "${p.average.toLong()}元/天" else "${"%.2f".format(p.average)}元/天"

            val rightContainer = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
            }
            val tvPrice = TextView(this).apply {
                text = priceText
                textSize = 16f
                setTextColor(Color.parseColor("#3D2200"))
                setTypeface(typeface, Typeface.BOLD)
                gravity = android.view.Gravity.END
            }
            val tvAverage = TextView(this).apply {
                text = avgText
                textSize = 12f
                setTextColor(Color.parseColor("#7A5C30"))
                gravity = android.view.Gravity.END
            }
            rightContainer.addView(tvPrice)
            rightContainer.addView(tvAverage)

            horizontalLayout.addView(logoContainer)
            horizontalLayout.addView(tvTitle)
            horizontalLayout.addView(rightContainer)
            cardView.addView(horizontalLayout)

            cardViews.add(cardView)
            titleViews.add(tvTitle)
            priceViews.add(tvPrice)
            averageViews.add(tvAverage)
            // This branch has no divider, so a plain unattached View is added to keep dividerViews
            // index-aligned with the other lists.
            dividerViews.add(View(this))

        } else {
            val layout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                val padding = (10 * density).toInt()
                setPadding(padding, padding, padding, padding)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }

            val tvTitle = TextView(this).apply {
                text = p.value
                textSize = 14f
                setTextColor(Color.parseColor("#3D2200"))
                gravity = android.view.Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
            }

            val priceIsInt = (p.price == p.price.toLong().toDouble())
            // In the vertical layout the price has no /月 suffix; the whole-number test is the same
            // as in the row layout.
            val priceText = if (priceIsInt) "¥${p.price.toLong()}" else "¥${p.price}"
            val tvPrice = TextView(this).apply {
                text = priceText
                textSize = 22f
                setTextColor(Color.parseColor("#3D2200"))
                gravity = android.view.Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                // -2 is WRAP_CONTENT for both dimensions; the top margin is 4 dp in pixels.
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                    topMargin = (4 * density).toInt()
                }
            }

            val avgIsInt = (p.average == p.average.toLong().toDouble())
            val avgText = if (avgIsInt) "${p.average.toLong()}元/天" else "${"%.2f".format(p.average)}元/天"
            val tvAverage = TextView(this).apply {
                text = avgText
                textSize = 11f
                setTextColor(Color.parseColor("#7A5C30"))
                gravity = android.view.Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                    val topMargin = (3 * density).toInt()
                    setMargins(0, topMargin, 0, 0)
                }
            }

            // Dummy divider
            val divider = View(this).apply {
                // Created hidden, and hidden again by updateCardStyles, so it only fills a slot in
                // dividerViews; its 3 dp height and 6 dp margin take no space while it is GONE.
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (3 * density).toInt()).apply {
                    topMargin = (6 * density).toInt()
                }
            }

            layout.addView(tvTitle)
            layout.addView(tvPrice)
            layout.addView(tvAverage)
            layout.addView(divider)
            cardView.addView(layout)

            cardViews.add(cardView)
            titleViews.add(tvTitle)
            priceViews.add(tvPrice)
            averageViews.add(tvAverage)
            dividerViews.add(divider)
        }

        cardView.isClickable = true
        cardView.isFocusable = true
        // VipPlanClickListener gets the card's product index, so a card is identified by its
        // position in products.
        val clickListener = VipPlanClickListener(this, productIndex)
        cardView.setOnClickListener(clickListener)
        return cardView
    }

    /**
     * Stores the new index and restyles every card. There is no range check, so an index past the
     * last card leaves every card unselected.
     */
    private fun selectPlan(index: Int) {
        selectedIndex = index
        updateCardStyles()
    }

    /**
     * Rebuilds the background drawable of every card from selectedIndex, so it can be called after
     * any selection change or after cards are added. It needs the other four lists to have at
     * least as many entries as cardViews.
     */
    fun updateCardStyles() {
        for (i in cardViews.indices) {
            val isSelected = (i == selectedIndex)
            val card = cardViews[i]
            
            if (isSelected) {
                // 选中态：暖金渐变
                val gd = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                    intArrayOf(android.graphics.Color.parseColor("#FFE08A"), android.graphics.Color.parseColor("#FFCA50"))
                )
                val radiusPx = 14 * resources.displayMetrics.density
                gd.cornerRadius = radiusPx
                // The 1.5 dp stroke is truncated to whole pixels, e.g. 4 px at density 3 (4.5);
                // the unselected stroke is 1 dp, e.g. 2 px at density 2.75.
                gd.setStroke((1.5f * resources.displayMetrics.density).toInt(), android.graphics.Color.parseColor("#E8A020"))

                card.background = gd
                card.setCardBackgroundColor(android.graphics.Color.TRANSPARENT)
                
                // 金底选中态：深棕字
                titleViews[i].setTextColor(android.graphics.Color.parseColor("#3D2200"))
                priceViews[i].setTextColor(android.graphics.Color.parseColor("#3D2200"))
                averageViews[i].setTextColor(android.graphics.Color.parseColor("#5C3D11"))
            } else {
                // 未选中态：暖底+细边框+深棕字
                val gd = android.graphics.drawable.GradientDrawable()
                gd.setColor(android.graphics.Color.parseColor("#FFFBF0"))
                val radiusPx = 14 * resources.displayMetrics.density
                gd.cornerRadius = radiusPx
                gd.setStroke((1 * resources.displayMetrics.density).toInt(), android.graphics.Color.parseColor("#F0E0B0"))

                card.background = gd
                card.setCardBackgroundColor(android.graphics.Color.TRANSPARENT)
                
                titleViews[i].setTextColor(android.graphics.Color.parseColor("#3D2200"))
                priceViews[i].setTextColor(android.graphics.Color.parseColor("#3D2200"))
                averageViews[i].setTextColor(android.graphics.Color.parseColor("#7A5C30"))
            }
            // Dividers are hidden in both states, so the placeholder views stay invisible.
            dividerViews[i].visibility = View.GONE
        }
    }

    fun showPaymentDialog() {
        // Blocks the dialog until products holds at least one plan; this message has no follow-up
        // action.
        if (products.isEmpty()) {
            showMessage("请先等待套餐加载完成", null)
            return
        }
        val builder = AlertDialog.Builder(this)
            .setTitle("选择支付方式")
            .setItems(arrayOf("微信支付", "支付宝"), VipPurchaseDialogClickListener(this, 0))
        showDialog(builder)
    }

    fun refreshVipStatus() {
        // A null session counts as not VIP with no expiry, which leads to the not-yet-a-member
        // text below.
        val session = mainViewModel.apiRepository.session
        val isVip = session?.isVip == true
        val vipExp = session?.vipTimer ?: ""

        val tvBrandName = findViewById<TextView>(R.id.tvBrandName)
        val tvVipStatus = findViewById<TextView>(R.id.tvVipStatus)
        val tvVipExpireInfo = findViewById<TextView>(R.id.tvVipExpireInfo)
        val tvVipExpireDetail = findViewById<TextView>(R.id.tvVipExpireDetail)

        if (isVip) {
            tvBrandName.setTextColor(android.graphics.Color.parseColor("#5C3D11"))
            tvVipStatus.text = "VIP"
            tvVipStatus.setTextColor(android.graphics.Color.parseColor("#3D2200"))
            
            tvVipExpireInfo.text = "已享受VIP权益"
            tvVipExpireInfo.setTextColor(android.graphics.Color.parseColor("#5C3D11"))
            
            // The expiry is parsed by parseUtcToBeijing and cut to the first ten characters of its
            // string form, the date part of an ISO date-time. If parsing throws, the raw string's
            // first ten characters are used instead, and an empty expiry leaves the date blank.
            val dateOnly = if (vipExp.isNotEmpty()) {
                try {
                    val utcTime = parseUtcToBeijing(vipExp)
                    utcTime.toString().take(10)
                } catch (e: Exception) {
                    vipExp.take(10)
                }
            } else ""
            tvVipExpireDetail.text = "有效期至：$dateOnly"
            tvVipExpireDetail.setTextColor(android.graphics.Color.parseColor("#5C3D11"))
        } else {
            tvBrandName.setTextColor(android.graphics.Color.parseColor("#5C3D11"))
            tvVipStatus.text = "VIP已过期"
            tvVipStatus.setTextColor(android.graphics.Color.parseColor("#3D2200"))
            
            tvVipExpireInfo.text = "未享受VIP权益"
            tvVipExpireInfo.setTextColor(android.graphics.Color.parseColor("#5C3D11"))
            
            // 计算失去VIP天数
            var lostDaysDesc = "暂未开通会员"
            if (vipExp.isNotEmpty()) {
                try {
                    val utcExp = parseUtcToBeijing(vipExp)
                    // Now is taken as Asia/Shanghai local time so it can be compared with the
                    // value parseUtcToBeijing returns.
                    val beijingNow = java.time.ZonedDateTime.now(java.time.ZoneId.of("Asia/Shanghai")).toLocalDateTime()
                    
                    // A future expiry while the session says not VIP still shows the valid-until
                    // date instead of a lost-days count.
                    if (utcExp.isAfter(beijingNow)) {
                        lostDaysDesc = "有效期至：${utcExp.toString().take(10)}"
                    } else {
                        val secondsDiff = java.time.Duration.between(utcExp, beijingNow).seconds
                        // Elapsed seconds are rounded up to whole days: 90000 s (25 h) gives
                        // (90000 + 86399) / 86400 = 2, and 1 s gives 1.
                        var daysLost = (secondsDiff + 86399) / 86400
                        // Only a zero difference reaches this clamp, e.g. an expiry equal to now,
                        // which would otherwise show 0 days.
                        if (daysLost < 1) daysLost = 1
                        lostDaysDesc = "已失去VIP权益${daysLost}天"
                    }
                } catch (e: Exception) {
                    // Ignore error
                }
            }
            // If parsing failed, the default not-yet-a-member text stays.
            tvVipExpireDetail.text = lostDaysDesc
            tvVipExpireDetail.setTextColor(android.graphics.Color.parseColor("#7A5C30"))
        }
    }

    fun showMessage(message: String, action: (() -> Unit)?) {
        // No dialog is shown once the activity is finishing or destroyed, so the message and its
        // action are dropped without notice.
        if (isFinishing || isDestroyed) return
        val builder = AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton("确定", ConfirmDialogListener(action, 6))
        showDialog(builder)
    }


    companion object {
        const val INITIAL_SELECTION = 0
    }}
