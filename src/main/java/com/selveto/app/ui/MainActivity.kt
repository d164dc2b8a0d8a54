/*
 * Hosts the home, nodes and settings pages inside one container and switches between them by
 * visibility, so each page keeps its views while hidden. Clicks and activity results go to helper
 * classes together with an integer code, and LiveData from MainViewModel drives the labels, the
 * node list and the overlays. While the VPN state is CONNECTED, two coroutines tick once a second:
 * one counts the connection time and one samples traffic speed. Any other state cancels both jobs
 * and zeroes their shared counters and snapshots. Connecting runs in this order: toggleConnection
 * checks VIP status and picks a node, asks for VPN consent if needed, and then startVpnService
 * hands the config to the foreground tunnel service.
 */
package com.selveto.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.selveto.app.R
import com.selveto.app.api.ApiClient
import com.selveto.app.api.ConnectionState
import com.selveto.app.api.parseUtcToBeijing
import com.selveto.app.service.VpnTunnelService
import config.ConfigItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

class MainActivity : AppCompatActivity() {

    /**
     * Created lazily by the viewModels() delegate and scoped to this activity, so it survives
     * configuration changes.
     */
    val viewModel: MainViewModel by viewModels()

    /**
     * Every launcher is a property initializer because registerForActivityResult must be called
     * before the activity is started. Each one passes its result to MainResultCallback with its
     * own code: 0 bind, 1 renew, 2 account, 3 VIP, 4 VPN permission.
     */
    @JvmField val bindLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // 返回后立即刷新用户信息 + 更新 UI
        MainResultCallback(this, 0).onActivityResult(it)
    }

    @JvmField val renewLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        MainResultCallback(this, 1).onActivityResult(it)
    }

    // VIP purchase: a RESULT_OK return refetches the user
    @JvmField val vipLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        MainResultCallback(this, 3).onActivityResult(it)
    }

    // 返回键优先收起底部弹窗；无弹窗时退到后台
    fun handleBackPress() {
        // The sheet is looked up by tag from the decor view, so it is found whichever page is
        // showing.
        val rootView = window.decorView as ViewGroup
        val sheet = rootView.findViewWithTag<BottomNoticeDialog.BottomSheetView>("bottom_sheet")
        if (sheet != null) {
            // Returning here keeps the same back press from also minimizing the app.
            sheet.animateDismiss()
            return
        }
        // A second back press while pendingFlag is set does not minimize again; it only clears the
        // flag after 2 seconds. The flag also clears 2 seconds after minimizing, so a press after
        // that, or after the user comes back, minimizes again.
        if (pendingFlag) {
            lifecycleScope.launch {
                kotlinx.coroutines.delay(2000)
                pendingFlag = false
            }
        } else {
            pendingFlag = true
            minimizeApp()
            // This runs in lifecycleScope, so the delayed reset is dropped if the activity is
            // destroyed first.
            lifecycleScope.launch {
                kotlinx.coroutines.delay(2000)
                pendingFlag = false
            }
        }
    }

    /**
     * result.data is passed through unchanged, including when the started screen returns no
     * Intent.
     */
    private val pickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel.parseClipboard(result.data)
    }

    private val accountLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        MainResultCallback(this, 2).onActivityResult(it)
    }

    /**
     * Receives the outcome of the system consent screen that VpnService.prepare asked for in
     * toggleConnection.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        MainResultCallback(this, 4).onActivityResult(result)
    }

    /**
     * The three page roots are set once in onCreate. They are nullable only because inflation
     * happens after construction.
     */
    var homeView: View? = null
    private var nodesView: View? = null
    @JvmField var settingsView: View? = null
    /**
     * Mirrors the last index given to selectTab, from 0 to 2.
     */
    var currentTab = 0

    var connectTimerJob: Job? = null
    /**
     * Counts the seconds shown by the timer coroutine. It is zeroed on every CONNECTED state and
     * by resetConnectTimer.
     */
    var connectElapsed = 0L
    var speedJob: Job? = null
    /**
     * Holds the last device-wide byte totals. A value of 0 means no sample has been taken yet, so
     * the next speed shown is 0.
     */
    var downBytesSnapshot = 0L
    var upBytesSnapshot = 0L
    private var pendingFlag = false
    // set when a node switch disconnects first; the DISCONNECTED state then connects again
    var reconnectPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Receives the view model's device id before any load further down in onCreate is started.
        ApiClient.init(viewModel.getDeviceId())
        // Sets the process-wide default handler, replacing whatever default handler was set
        // before, each time this activity is created.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler())
        setContentView(R.layout.activity_main)

        // preload 3 pages inside container, toggle visibility
        val container = findViewById<FrameLayout>(R.id.pageContainer)
        val inflater  = layoutInflater
        // Inflating with the container as parent but without attaching gives each page layout
        // params from the FrameLayout before it is added below.
        homeView     = inflater.inflate(R.layout.fragment_home,     container, false)
        nodesView    = inflater.inflate(R.layout.fragment_nodes,    container, false)
        settingsView = inflater.inflate(R.layout.fragment_settings, container, false)
        listOf(homeView!!, nodesView!!, settingsView!!).forEach { container.addView(it) }

        // ===== home =====
        val home = homeView!!
        // The home buttons use MainMenuClickListener codes 9–12, the settings items use 3–8 and
        // the tabs use 0–2, so no code is shared between two views.
        home.findViewById<View>(R.id.btnPower).setOnClickListener {
                MainMenuClickListener(this, 9).onClick(it)
        }
        home.findViewById<View>(R.id.nodePill).setOnClickListener { v ->
            MainMenuClickListener(this, 10).onClick(v)
        }
        home.findViewById<View>(R.id.btnHelp).setOnClickListener {
            MainMenuClickListener(this, 11).onClick(it)
        }
        home.findViewById<View>(R.id.btnVipShortcut).setOnClickListener {
            MainMenuClickListener(this, 12).onClick(it)
        }
        // ===== nodes =====
        val nodes = nodesView!!
        val refreshButton = nodes.findViewById<ImageView>(R.id.btnRefreshNodes)
        refreshButton.setOnClickListener {
            // The refresh button itself is handed over along with code 1.
            DeviceClickListener(1, refreshButton, this).onClick(it)
        }
        val rv = nodes.findViewById<RecyclerView>(R.id.rvNodes)
        rv.layoutManager = LinearLayoutManager(this)
        // Selecting a node goes through MainActivityCallback code 8, and deleting one goes through
        // DeleteNodeDialog.
        val adapter = NodeAdapter(
            onSelectNode = { node -> MainActivityCallback(this, 8).invoke(node) },
            onDeleteNode = { node -> DeleteNodeDialog(this).invoke(node) }
        )
        rv.adapter = adapter
        // The node list and the selected config both feed the same adapter through NodeListUpdater
        // modes 0 and 1. The selected config is observed again further down for the home label.
        viewModel.userState.observe(this)          { list -> android.util.Log.d("NodeDebug", "UI userState: ${list?.size ?: "null"}"); NodeListUpdater(this, adapter, 0).invoke(list) }
        viewModel.selectedConfigState.observe(this){ NodeListUpdater(this, adapter, 1).invoke(it) }

        // ===== settings =====
        val settings = settingsView!!
        settings.findViewById<View>(R.id.menuAbout).setOnClickListener {
            MainMenuClickListener(this, 3).onClick(it)
        }
        settings.findViewById<View>(R.id.menuHelp).setOnClickListener {
            MainMenuClickListener(this, 4).onClick(it)
        }
        settings.findViewById<View>(R.id.menuBindEmail).setOnClickListener {
            MainMenuClickListener(this, 5).onClick(it)
        }
        settings.findViewById<View>(R.id.menuDeviceManager).setOnClickListener {
            MainMenuClickListener(this, 6).onClick(it)
        }
        settings.findViewById<View>(R.id.btnRenew).setOnClickListener {
            MainMenuClickListener(this, 7).onClick(it)
        }
        settings.findViewById<View>(R.id.btnSwitchAccount).setOnClickListener {
            MainMenuClickListener(this, 8).onClick(it)
        }

        // 隐藏不在 Android 端提供的菜单项
        settings.findViewById<View>(R.id.menuChangePassword).isVisible = false
        settings.findViewById<View>(R.id.menuImportServer).isVisible = false
        settings.findViewById<View>(R.id.menuBindPhone).isVisible = false
        settings.findViewById<View>(R.id.btnLogout).isVisible = false
        refreshAccountView(settings)

        // ===== tab bar =====
        findViewById<View>(R.id.tabHome).setOnClickListener(MainMenuClickListener(this, 0))
        findViewById<View>(R.id.tabNodes).setOnClickListener(MainMenuClickListener(this, 1))
        findViewById<View>(R.id.tabSettings).setOnClickListener(MainMenuClickListener(this, 2))

        // ===== observers =====
        viewModel.vpnStateState.observe(this)       { state ->
            android.util.Log.d("Service", "MainActivity vpnState=$state")
            home.findViewById<com.selveto.app.view.PowerButtonView>(R.id.btnPower)?.isOn = (state == ConnectionState.CONNECTED)
            // Both jobs are cancelled before they are relaunched, so a repeated CONNECTED restarts
            // from zero instead of stacking loops.
            if (state == ConnectionState.CONNECTED) {
                connectElapsed = 0L
                val tv = home.findViewById<TextView>(R.id.tvConnectTimer)
                connectTimerJob?.cancel()
                // The first write happens after one second and shows 0. The count goes up only
                // after the next delay, so at 2 s the label shows 1.
                connectTimerJob = lifecycleScope.launch {
                    kotlinx.coroutines.delay(1000)
                    while (true) {
                        // tv is looked up once, outside the loop; it may be null, hence the safe
                        // call.
                        tv?.text = com.selveto.app.tunnel.TunnelManager.formatDuration(connectElapsed)
                        kotlinx.coroutines.delay(1000); connectElapsed++
                    }
                }
                speedJob?.cancel()
                speedJob = lifecycleScope.launch {
                    while (true) {
                        // TrafficStats totals cover every interface on the device, so these rates
                        // include traffic from other apps. With a 1 s delay, the difference
                        // approximates bytes per second.
                        val down = android.net.TrafficStats.getTotalRxBytes()
                        val up   = android.net.TrafficStats.getTotalTxBytes()
                        val dSpeed = if (downBytesSnapshot > 0) (down - downBytesSnapshot) else 0L
                        val uSpeed = if (upBytesSnapshot  > 0) (up   - upBytesSnapshot)  else 0L
                        // resetSpeedViews clears the snapshots on disconnect, so after a
                        // reconnect the first pass shows 0 again.
                        downBytesSnapshot = down; upBytesSnapshot = up
                        // Example: successive totals of 5,000,000 and 5,262,144 give 262,144,
                        // which is shown as "256KB/s".
                        home.findViewById<TextView>(R.id.tvDownSpeed)?.text = formatSpeed(dSpeed)
                        home.findViewById<TextView>(R.id.tvUpSpeed)?.text   = formatSpeed(uSpeed)
                        kotlinx.coroutines.delay(1000)
                    }
                }
            } else {
                // Any state other than CONNECTED stops both loops and resets the timer and speed
                // labels.
                resetConnectTimer(home)
                resetSpeedViews(home)
            }
        }
        // status text, power button, rings and error detail of each state
        viewModel.vpnStateState.observe(this) { MainActivityCallback(this, 0).invoke(it) }
        viewModel.vipStatus.observe(this) { MainActivityCallback(this, 1).invoke(it) }
        viewModel.nodesLive.observe(this) { MainActivityCallback(this, 4).invoke(it) }
        viewModel.sessionLive.observe(this) { MainActivityCallback(this, 5).invoke(it) }
        viewModel.deviceKicked.observe(this) { MainActivityCallback(this, 6).invoke(it) }
        viewModel.vipState.observe(this)             { active -> updateVipRibbon(active) }
        viewModel.vpnMessageState.observe(this)     { MainActivityCallback(this, 3).invoke(it) }
        viewModel.selectedConfigState.observe(this)  { MainActivityCallback(this, 2).invoke(it) }
        // Every message posted to errorLive opens its own acknowledgement dialog.
        viewModel.errorLive.observe(this) { msg -> DialogHelper.show(AlertDialog.Builder(this).setMessage(msg).setPositiveButton("我已知晓", null)) }
        viewModel.loadingState.observe(this) { loading ->
            val rootView = findViewById<View>(android.R.id.content)
            if (loading) {
                // The lookup by id stops repeated true values from stacking overlays.
                if (rootView.findViewById<View>(R.id.loadingOverlay) == null)
                    // The touch listener returns true, so it consumes every touch and the views
                    // underneath cannot be tapped while loading.
                    layoutInflater.inflate(R.layout.dialog_e0_loading, null).apply { id = R.id.loadingOverlay; setOnTouchListener { _, _ -> true } }
                        .let { ov -> (rootView as ViewGroup).addView(ov, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
            } else {
                rootView.findViewById<View>(R.id.loadingOverlay)?.let { (rootView as ViewGroup).removeView(it) }
            }
        }

        // A node whose group name matches neither region is not counted. A name containing both
        // region words counts in both totals.
        viewModel.nodesState.observe(this) { nodes ->
            val eu = nodes.count { it.groupName.contains("欧洲") || it.groupName.contains("欧洲") }
            val us = nodes.count { it.groupName.contains("美国") || it.groupName.contains("USA") || it.groupName.contains("美国") }
            home.findViewById<TextView>(R.id.tvNodeCountEu)?.text = "欧洲($eu)"
            home.findViewById<TextView>(R.id.tvNodeCountUs)?.text = "美国($us)"
        }

        viewModel.sessionState.observe(this) { refreshAccountView(settings) }

        // loggedInState → 登录/注销切换 + 首次自动选节点 + 加载
        viewModel.loggedInState.observe(this) { loggedIn ->
            if (loggedIn) {
                refreshAccountView(settings)  // posted after each /users/me: show the fetched user
                // Captured before the load, so the auto-connect below runs only if there was no
                // selection before the call and none right after it returns.
                val wasNull = viewModel.selectedConfigState.value == null
                viewModel.loadSelectedConfig()
                // 首次登录自动选最快节点并自动连接
                if (wasNull && viewModel.selectedConfigState.value == null) {
                    viewModel.connectFastest(onFinish = { selectTab(0) })
                }
            } else {
                // On logout the selection is cleared, the home label falls back to its
                // placeholder, and the home tab is shown.
                viewModel.selectedConfigState.value = null
                updateNodeName()
                selectTab(0)
            }
        }

        selectTab(0)
        // Tying the callback to this lifecycle owner makes it active only while the activity is
        // started.
        onBackPressedDispatcher.addCallback(this) { handleBackPress() }

        // 已登录：静默刷新会话 + 节点 + 启动VIP倒计时
        if (viewModel.isLoggedIn()) {
            // These three calls run only when a login already exists at creation. A later login
            // goes through the loggedInState observer instead.
            viewModel.refreshSession()
            viewModel.loadNodes()
            viewModel.startVipCountdown()
        }

        // 首次进入时显示欢迎提示
        if (intent.getBooleanExtra("show_welcome", false)) {
            // Posting to the decor view delays the welcome task until onCreate has returned and
            // the view hierarchy is attached.
            window.decorView.post {
                MainDelayedTask(this, 0).run()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from each launched screen above, so the node
        // label and the account view are read again.
        viewModel.loadSelectedConfig()
        updateNodeName()
        settingsView?.let { refreshAccountView(it) }
    }

    fun refreshAccountView(view: View) {
        val session   = viewModel.getSession()
        val tvEmail   = view.findViewById<android.widget.TextView>(R.id.tvUserEmail)
        val tvExpiry  = view.findViewById<android.widget.TextView>(R.id.tvVipExpiry)
        if (session == null) {
            tvEmail.text  = "未登录"
            tvExpiry.text = "有效期至: --"
        } else {
            val display = when {
                session.phone.isNotEmpty() -> {
                    val p = session.phone
                    if (p.length >= 7) p.take(3) + "****" + p.takeLast(3) else p
                }
                session.email.isNotEmpty() -> {
                    val raw = session.email
                    val at  = raw.indexOf('@')
                    if (at >= 0) raw.substring(0, at).take(3).padEnd(3, '*') + "***" + raw.substring(at)
                    else raw
                }
                else -> "ID: ${session.username}"
            }
            tvEmail.text = display
            // 有效期：格式化 + 未VIP置灰
            val (text, isVip) = if (session.vipTimer.isEmpty()) "有效期至: --" to false else {
                try {
                    val beijing = parseUtcToBeijing(session.vipTimer)
                    // Both sides are local Beijing times, so the comparison and the day count
                    // ignore the device time zone.
                    val nowBJ   = ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).toLocalDateTime()
                    // take(10) keeps only the yyyy-MM-dd part of the LocalDateTime string.
                    val expStr  = beijing.toString().take(10)
                    when {
                        // An expiry equal to now falls into the expired branch. Days round up with
                        // a minimum of 1: 90,000 s gives (90000+86399)/86400 = 2, and 0 s gives 1.
                        beijing.isAfter(nowBJ) -> "有效期至：$expStr" to true
                        else -> { val d = Duration.between(beijing, nowBJ).seconds.let { (it + 86399) / 86400 }.let { if (it < 1L) 1L else it }; "已过期 $d 天" to false }
                    }
                } catch (e: Exception) { "有效期至: --" to false }
            }
            tvExpiry.text = text
            // Here isVip comes from the expiry date alone. The renew label and badge below use
            // session.isVip instead.
            val color = if (isVip) android.graphics.Color.parseColor("#FFD700") else android.graphics.Color.WHITE
            tvExpiry.setTextColor(color)
            tvEmail.setTextColor(color)
        }
        val isBound = session != null && session.email.isNotEmpty()
        view.findViewById<View>(R.id.menuBindEmail).isVisible = !isBound
        val deviceId = viewModel.getDeviceId()
        val dev = session?.registerDevice ?: ""
        val list = session?.loginDevices ?: emptyList()
        // The device manager appears only when this device is both the registered device and in
        // the login list. An empty registered device hides it.
        val isOwner = dev.isNotEmpty() && dev == deviceId && list.contains(deviceId)
        view.findViewById<View>(R.id.menuDeviceManager).isVisible = isOwner
        val isVip = session != null && session.isVip
        view.findViewById<TextView>(R.id.btnRenew).text = if (isVip) "去续费" else "去充值"
        val vipBadge = view.findViewById<TextView>(R.id.tvVipBadge)
        if (isVip) { vipBadge.text = "VIP"; vipBadge.isVisible = true } else vipBadge.isVisible = false
    }

    /**
     * Changes only page visibility. Tab colours are changed separately by highlightTab.
     */
    fun selectTab(tab: Int) {
        currentTab = tab
        homeView?.isVisible     = tab == 0
        nodesView?.isVisible    = tab == 1
        settingsView?.isVisible = tab == 2
    }

    fun showTrialTipDialog() {
        // With no session nothing is shown. With no email, no phone and isBind false, the message
        // adds a reminder to bind an email.
        val session = viewModel.getSession() ?: return
        // 未绑定任何联系方式时额外提醒绑定邮箱
        val message = if (session.email.isEmpty() && session.phone.isEmpty() && !session.isBind)
            "感谢您选择并使用星舟VPN，我们特别赠送您免费试用时长30分钟，为了账号安全，请在设置中绑定邮箱。"
        else
            "感谢您选择并使用星舟VPN，我们特别赠送您免费试用时长30分钟。"
        // This guard avoids showing a dialog on an activity that is finishing or destroyed.
        if (!isFinishing && !isDestroyed) {
            val builder = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("我已知晓", null)
                .setCancelable(false)
            DialogHelper.show(builder)
        }
    }

    fun resetConnectTimer(view: View) {
        // The loop resumes on the main thread, so cancelling before the text is reset means it
        // cannot write an old value afterwards.
        connectTimerJob?.cancel()
        connectTimerJob = null
        connectElapsed = 0L
        view.findViewById<TextView>(R.id.tvConnectTimer)?.text = "00 : 00 : 00"
    }

    fun resetSpeedViews(view: View) {
        speedJob?.cancel()
        speedJob = null
        // Zeroing the snapshots makes the first sample after the next connect show 0 instead of
        // the traffic since disconnect.
        downBytesSnapshot = 0L; upBytesSnapshot = 0L
        view.findViewById<TextView>(R.id.tvDownSpeed)?.text = "0B/s"
        view.findViewById<TextView>(R.id.tvUpSpeed)?.text   = "0B/s"
    }

    fun highlightTab(active: Int) {
        // The pairs are indexed 0 to 2, matching selectTab. The active tab gets the primary colour
        // and the others get the secondary text colour.
        val tabPairs = listOf(R.id.icHome to R.id.tvHome, R.id.icNodes to R.id.tvNodes, R.id.icSettings to R.id.tvSettings)
        tabPairs.forEachIndexed { i, (icId, tvId) ->
            val c = ContextCompat.getColor(this, if (i == active) R.color.primary else R.color.text_secondary)
            findViewById<ImageView>(icId).setColorFilter(c)
            findViewById<TextView>(tvId).setTextColor(c)
        }
    }

    fun toggleConnection() {
        val isVip = viewModel.getSession()?.isVip == true
        // Non-VIP users get a renewal dialog whose positive button goes to MainDialogClickListener
        // code 0, and no connection is attempted.
        if (!isVip) {
            val alert = androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("会员提示")
                .setMessage("您的会员已到期，请尽快续费")
                .setPositiveButton("去充值", MainDialogClickListener(this, 0))
                .setNegativeButton("稍后", null)
            DialogHelper.show(alert)
            return
        }
        val cfg = viewModel.selectedConfigState.value

        // Id "-1" marks the smart choice. It is recomputed from userState on every press and
        // stored under id "-1" again, so the next press recomputes as well.
        if (cfg == null || cfg.id == "-1") {
            val users = viewModel.userState.value ?: emptyList()
            if (users.isEmpty()) {
                android.widget.Toast.makeText(this, "暂无可用节点，请稍后重试", android.widget.Toast.LENGTH_SHORT).show()
                return
            }
            // minWith with naturalOrder picks the smallest element by its own compareTo. An empty
            // list was already ruled out above.
            val best = users.minWith(naturalOrder())
            val vc   = best.toVlessConfig()
            val nodeCfg = vc?.let { ConfigItem.withIdAndName(it, "-1", "智能选择") }
            if (nodeCfg == null) {
                android.widget.Toast.makeText(this, "节点解析失败，请重试", android.widget.Toast.LENGTH_SHORT).show()
                return
            }
            viewModel.selectConfig(nodeCfg)
        }

        // This checks the value again after the branch above may have set it.
        if (viewModel.selectedConfigState.value == null) {
            android.widget.Toast.makeText(this, "请先选择节点", android.widget.Toast.LENGTH_SHORT).show()
            selectTab(1); highlightTab(1)
            return
        }
        // prepare returns an Intent when the user still has to consent, and null when permission
        // is already granted.
        val intent = android.net.VpnService.prepare(this)
        if (intent != null) vpnPermissionLauncher.launch(intent)
        else startVpnService()
    }

    fun startVpnService() {
        // The config is serialized with Gson and sent with the CONNECT action. A
        // foreground-started service must call startForeground shortly after it starts.
        val cfg   = viewModel.selectedConfigState.value ?: return
        val intent = Intent(this, VpnTunnelService::class.java).apply {
            action = "com.selveto.app.CONNECT"
            putExtra("config_json", Gson().toJson(cfg))
        }
        startForegroundService(intent)
    }

    /**
     * Passing true moves the whole task to the back even when this activity is not its root.
     */
    fun minimizeApp() = moveTaskToBack(true)

    // the bind-email prompt's "去绑定" (MainDialogClickListener 1) opens the settings tab, where the item is
    fun saveMode(mode: Int) = selectTab(mode)

    /**
     * Used with saveMode, so a caller can select the page and colour its tab with the same index.
     */
    fun applyMode(mode: Int) = highlightTab(mode)

    companion object {
        @JvmStatic
        fun formatSpeed(activity: MainActivity, bytesPerSec: Long): String = formatSpeed(bytesPerSec)

        // 512 gives "512B/s", 1536 gives "2KB/s", 1,048,575 gives "1024KB/s" and 1,572,864 gives
        // "1.5MB/s". Negative values fall into the bytes branch.
        fun formatSpeed(bytesPerSec: Long): String = when {
            bytesPerSec >= 1024 * 1024 -> "%.1fMB/s".format(bytesPerSec / 1024.0 / 1024.0)
            bytesPerSec < 1024 -> "${bytesPerSec}B/s"
            else -> "%.0fKB/s".format(bytesPerSec / 1024.0)
        }

        // Shrinks to 88% around the centre for 100 ms, then grows back over 150 ms starting at 100
        // ms, for 250 ms in total. fillAfter false leaves the view at its normal size when done.
        fun playPressAnimation(view: View) {
            val downStart = 0L
            val shrink = android.view.animation.ScaleAnimation(
                1f, 0.88f, 1f, 0.88f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f
            ).apply { setDuration(100); setFillAfter(false) }

            val grow = android.view.animation.ScaleAnimation(
                0.88f, 1f, 0.88f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f
            ).apply { setDuration(150); setStartOffset(downStart + 100); setFillAfter(false) }

            val set = android.view.animation.AnimationSet(false).apply {
                addAnimation(shrink); addAnimation(grow)
            }
            view.startAnimation(set)
        }

        // Each ring grows from 0.6 to 1.15 while fading from 0.8 to 0 over 1400 ms, repeating
        // forever. The second ring starts 700 ms later, half a cycle, so the two rings alternate.
        fun startPulseAnimation(ring1: View, ring2: View) {
            ring1.isVisible = true
            ring2.isVisible = true

            // Expand + Fade ring 1
            val expand1 = android.view.animation.ScaleAnimation(
                0.6f, 1.15f, 0.6f, 1.15f,
                android.view.animation.ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.ScaleAnimation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                setDuration(1400)
                setRepeatCount(Animation.INFINITE)
                setRepeatMode(Animation.RESTART)
                interpolator = android.view.animation.DecelerateInterpolator()
            }
            val fade1 = android.view.animation.AlphaAnimation(0.8f, 0.0f).apply {
                setDuration(1400)
                setRepeatCount(Animation.INFINITE)
                interpolator = android.view.animation.DecelerateInterpolator()
            }

            // Expand + Fade ring 2 (delayed by 700ms)
            val expand2 = android.view.animation.ScaleAnimation(
                0.6f, 1.15f, 0.6f, 1.15f,
                android.view.animation.ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.ScaleAnimation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                setDuration(1400)
                setStartOffset(700)
                setRepeatCount(Animation.INFINITE)
                setRepeatMode(Animation.RESTART)
                interpolator = android.view.animation.DecelerateInterpolator()
            }
            val fade2 = android.view.animation.AlphaAnimation(0.8f, 0.0f).apply {
                setDuration(1400)
                setStartOffset(700)
                setRepeatCount(Animation.INFINITE)
                interpolator = android.view.animation.DecelerateInterpolator()
            }

            ring1.startAnimation(android.view.animation.AnimationSet(true).apply {
                addAnimation(expand1); addAnimation(fade1)
            })
            ring2.startAnimation(android.view.animation.AnimationSet(true).apply {
                addAnimation(expand2); addAnimation(fade2)
            })
        }
    }

    /**
     * Only true changes anything. false leaves the label and any click listener set earlier as
     * they are.
     */
    private fun updateVipRibbon(active: Boolean) {
        val tab = homeView?.findViewById<TextView>(R.id.tabBarMine)
        tab?.let { tv ->
            if (active) {
                tv.text = "会员中心"
                tv.setOnClickListener {
                    selectTab(2)
                }
            }
        }
    }

    fun updateNodeName() {
        val home = homeView ?: return
        // Names are cut to 6 characters to fit the pill. With no selection the placeholder is
        // shown.
        val nodeName = viewModel.selectedConfigState.value?.name?.take(6) ?: "选择节点"
        home.findViewById<TextView>(R.id.tvNodeName).text = nodeName
    }
}
