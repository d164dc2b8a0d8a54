/*
 * Holds the main screen's state as LiveData: the locally stored configs and the selected one, the
 * VPN connection state pushed by broadcasts, login, VIP and session flags, and the cached node
 * list. The init block restores the saved selection, registers the VPN state receiver and starts a
 * periodic refresher in viewModelScope, and onCleared unregisters that receiver. A selection goes
 * through selectNode, which writes "selected_config_id" to the SharedPreferences behind
 * configStore and then updates selectedConfigLive; loadSelectedConfig reads it back, falling back
 * to the smart-choice item with id "-1". Network work runs through ApiRepository or helper classes
 * launched in viewModelScope, with results posted to LiveData or handed to callbacks.
 */
package com.selveto.app.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selveto.app.api.ApiRepository
import com.selveto.app.api.ApiResult
import config.ConfigItem
import com.selveto.app.api.ConnectionState
import com.selveto.app.api.NodeItem
import com.selveto.app.api.UserInfoData
import com.selveto.app.api.UserSession
import com.selveto.app.api.parseUtcToBeijing
import com.selveto.app.service.VpnTunnelService
import sms.SmsSettings
import config.VlessParser
import android.content.ClipboardManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

class MainViewModel(application: Application) : AndroidViewModel(application) {

    @JvmField
    val apiRepository = ApiRepository(application)
    /**
     * Returns the same ApiRepository instance as apiRepository, not a second one.
     */
    val repository: ApiRepository get() = apiRepository
    @JvmField
    val configStore = SmsSettings(application)

    // VIP 倒计时 Job（用于取消）
    var vipCountdownJob: Job? = null

    // ==================== 配置与 VPN 状态 ====================
    private val configsLive = MutableLiveData<List<ConfigItem>>(emptyList())

    /**
     * selectedConfig and selectedConfigState expose this same MutableLiveData object, so observers
     * of either see one value and callers of either can also write it.
     */
    private val selectedConfigLive = MutableLiveData<ConfigItem?>(null)
    val selectedConfig = selectedConfigLive
    val selectedConfigState = selectedConfigLive

    /**
     * Starts as DISCONNECTED; in this class later values come only from vpnStateReceiver.
     */
    private val vpnStateLive = MutableLiveData<ConnectionState>(ConnectionState.DISCONNECTED)
    @JvmField
    val vpnStateState = vpnStateLive
    private val vpnMessageLive = MutableLiveData<String>("")
    val vpnMessageState = vpnMessageLive
    /**
     * Receives the message of a failed getUserInfo call in refreshNodes.
     */
    val errorLive = MutableLiveData<String?>()
    val loadingLive = MutableLiveData(false)
    val loadingState = loadingLive
    val refreshingLive = MutableLiveData(false)
    /**
     * Set to true by startVipCountdown only when the remaining VIP time is positive; that method
     * never sets it back to false.
     */
    val vipLive = MutableLiveData(false)
    val vipState = vipLive
    // VIP 到期信号：vipExpiryCoroutine 到期时置 true
    val vipStatus = MutableLiveData<Boolean>()
    val loggedInLive = MutableLiveData(false)
    val loggedInState = loggedInLive
    // 会话过期信号：false = 已过期（/users/me 返回 410）
    val sessionLive = MutableLiveData<Boolean?>(null)
    val sessionState = sessionLive

    // 被踢下线通知（多设备登录互斥）
    val deviceKicked = MutableLiveData(false)

    /**
     * The "state" extra must be the exact name of a ConnectionState constant, because valueOf
     * throws IllegalArgumentException for any other string; a broadcast without "state" is ignored
     * and a missing "message" becomes "".
     */
    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            val state = intent.getStringExtra("state") ?: return
            val msg = intent.getStringExtra("message") ?: ""
            // Runs on the main thread: every state reaches the observers (postValue keeps only the
            // last of several), the message first, as the ERROR branch reads it.
            vpnMessageLive.value = msg
            vpnStateLive.value = ConnectionState.valueOf(state)
        }
    }

    /**
     * loadSelectedConfig runs first so selectedConfigLive already holds a value when observers
     * attach; the refresher coroutine belongs to viewModelScope and is cancelled with it.
     */
    init {
        loadSelectedConfig()
        val app = getApplication<Application>()
        val filter = IntentFilter("com.selveto.app.VPN_STATE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the receiver is registered as not exported, so only broadcasts
            // from this app reach it; older versions use the two-argument form.
            app.registerReceiver(vpnStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            app.registerReceiver(vpnStateReceiver, filter)
        }
        // 定时刷新（每小时）
        viewModelScope.launch { PeriodicNodeRefresher(this@MainViewModel).refreshPeriodically() }
    }

    /**
     * Must run on the main thread because it uses setValue; a saved id with no matching config,
     * such as one for a deleted config, falls back to smartConfig().
     */
    fun loadSelectedConfig() {
        val configs = configStore.getConfigs()
        configsLive.value = configs
        // Throws ClassCastException if configStore.store is not a SharedPreferences; selectNode
        // relies on the same cast.
        val savedId = (configStore.store as SharedPreferences).getString("selected_config_id", null)
        val selected = configs.find { it.id == savedId } ?: smartConfig()
        selectedConfigLive.value = selected
    }

    // 智能选择项：id "-1"，其余字段取默认值
    private fun smartConfig() = ConfigItem("-1", "智能选择", null, 0, null, null, null, null, null, null, null, null, null, null, null, null, false, null, 0x3FFFC)

    // ==================== 节点列表缓存 ====================
    val userLive = MutableLiveData<List<NodeItem>>(emptyList())
    /**
     * userState, userNodes and nodesState all refer to userLive, so they always carry the same
     * list.
     */
    val userState = userLive
    val userNodes = userLive
    // 首页按分组（NodeItem.groupName）统计节点数
    val nodesState = userLive
    // 试用提示信号：true 时弹出试用提示
    val nodesLive = MutableLiveData<Boolean?>(null)
    /**
     * Same object as nodesLive.
     */
    val nodes = nodesLive

    // 校验当前设备是否仍在登录设备列表中（被踢下线）
    fun checkDeviceKicked(result: ApiResult.Success<UserInfoData>) {
        // An empty loginDevices list never flags a kick; for example devices ["a","b"] with this
        // device "c" posts true, while ["c"] posts nothing, and this method never resets the flag
        // to false.
        val currentAndroidId = apiRepository.getDeviceIdExternal()
        val loginDevices = result.data.loginDevices
        if (loginDevices.isNotEmpty() && !loginDevices.contains(currentAndroidId)) {
            Log.w("MainViewModel", "checkDeviceKicked: device not in login_device, id=$currentAndroidId")
            deviceKicked.postValue(true)
        }
    }

    /**
     * Only sends the DISCONNECT action to VpnTunnelService; the resulting state change arrives
     * later through vpnStateReceiver.
     */
    fun disconnect(context: MainActivity) {
        val intent = Intent(context, VpnTunnelService::class.java)
        intent.action = "com.selveto.app.DISCONNECT"
        context.startService(intent)
    }

    /**
     * The callback runs in viewModelScope, on the main dispatcher, after getUserInfo returns.
     */
    fun requestUserInfo(callback: UserInfoCallback) {
        viewModelScope.launch {
            val result = apiRepository.getUserInfo()
            callback.onResult(result)
        }
    }

    /**
     * onLoaded receives the selection just loaded, which is the smart-choice item when nothing
     * saved matches.
     */
    fun reloadConfigs(onLoaded: (ConfigItem?) -> Unit) {
        loadSelectedConfig()
        viewModelScope.launch {
            onLoaded(selectedConfigLive.value)
        }
    }

    /**
     * When logged out it returns before refreshingLive is touched; otherwise the finally block
     * clears the flag even if getUserInfo throws, and a success only checks for a kicked device
     * without updating the node list.
     */
    fun refreshNodes() {
        if (!apiRepository.isLoggedIn()) {
            return
        }
        refreshingLive.value = true
        viewModelScope.launch {
            try {
                val result = apiRepository.getUserInfo()
                if (result is ApiResult.Success) {
                    checkDeviceKicked(result)
                } else if (result is ApiResult.Error) {
                    errorLive.postValue(result.message)
                }
            } finally {
                refreshingLive.postValue(false)
            }
        }
    }

    /**
     * apply() writes the id asynchronously, while the LiveData changes at once, so a
     * loadSelectedConfig right after may still read the old id.
     */
    fun selectNode(config: ConfigItem) {
        (configStore.store as SharedPreferences).edit().putString("selected_config_id", config.id).apply()
        selectedConfigLive.value = config
    }

    fun startVipCountdown() {
        // Cancelling first keeps at most one countdown running per ViewModel.
        vipCountdownJob?.cancel()
        val session = apiRepository.session ?: return
        if (session.vipTimer.isEmpty()) return
        // Stays -1 when the timer string cannot be parsed, so a malformed vipTimer counts as
        // already expired.
        var remaining = -1L
        try {
            val expireAt = parseUtcToBeijing(session.vipTimer)
            // The current time is taken as Asia/Shanghai local time so that it matches the clock
            // of parseUtcToBeijing's result; for example, an expiry of 10:00 with now at 09:30
            // gives 1,800,000 ms.
            remaining = Duration.between(
                ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).toLocalDateTime(),
                expireAt
            ).toMillis()
        } catch (_: Exception) {}
        // With zero or negative time left, vipLive is left unchanged and no job starts.
        if (remaining <= 0L) return
        vipLive.postValue(true)
        Log.d("VipCountdown", "VIP 倒计时启动，剩余 ${remaining / 1000}s")
        vipCountdownJob = viewModelScope.launch {
            // 倒计时结束后刷新用户信息
            vipExpiryCoroutine(remaining, this@MainViewModel)
        }
    }

    fun getSession(): UserSession? = apiRepository.session

    fun getDeviceId(): String = apiRepository.getDeviceIdExternal()

    fun isLoggedIn(): Boolean = apiRepository.isLoggedIn()

    fun selectConfig(config: ConfigItem) = selectNode(config)

    // ==================== 刷新 ====================
    fun loadNodes() {
        // Each call to this and the refresh methods below creates a new helper and launches it;
        // overlapping calls are not merged.
        viewModelScope.launch { NodeRefresher(this@MainViewModel).refreshNodesFromApi() }
    }

    fun refreshSession() {
        viewModelScope.launch { AppStartRefresher(this@MainViewModel).refreshOnAppStart() }
    }

    fun fetchData(callback: () -> Unit) {
        viewModelScope.launch { FetchUserInfo(this@MainViewModel, callback).run() }
    }

    fun refreshConfigs(callback: ((Boolean) -> Unit)?) {
        viewModelScope.launch { LoginSuccessJob(this@MainViewModel, callback).run() }
    }

    // 首次登录：选中智能选择，连接时取最优节点
    fun connectFastest(onFinish: () -> Unit) {
        // Persists "-1" as the selected id and then calls onFinish synchronously.
        selectNode(smartConfig())
        onFinish()
    }

    // ==================== 本地节点 ====================
    // 导入 vless:// 链接（返回数据中的链接，否则取剪贴板）
    fun parseClipboard(data: Intent?) {
        val clipboard = getApplication<Application>().getSystemService(ClipboardManager::class.java)
        // A link in the returned Intent takes priority over the clipboard; with neither, the
        // method returns without a change.
        val text = data?.dataString ?: clipboard?.primaryClip?.getItemAt(0)?.text?.toString() ?: return
        // A parse exception or a null result both end the import silently.
        val config = runCatching { VlessParser.parse(text.trim()) }.getOrNull() ?: return
        configStore.upsertConfig(config)
        // Reloading after the upsert republishes configsLive so the new entry appears in the list.
        loadSelectedConfig()
    }

    // ==================== 登录 ====================
    suspend fun sendEmailCode(email: String): Result<String?> = apiRepository.sendVerifyCodePlain(email).let { (code, msg) ->
        if (code == 200) Result.success(null) else Result.failure(Exception(msg))
    }

    /**
     * Any result that is not ApiResult.Error maps to success(null).
     */
    suspend fun sendPhoneCode(phone: String): Result<String?> = apiRepository.sendPhoneCode(phone).toResult(null)

    // 登录成功后与其他登录方式一样刷新配置、领取免费会员
    suspend fun emailCodeLogin(email: String, code: String): Result<Unit> =
        apiRepository.loginByEmail(email, code).toResult(Unit).onSuccess { LoginSuccessJob(this, null).run() }

    /**
     * LoginSuccessJob runs inside onSuccess, so this suspend call returns only after that job
     * finishes; a failure skips it.
     */
    suspend fun guestLogin(): Result<Unit> =
        apiRepository.guestLogin().toResult(Unit).onSuccess { LoginSuccessJob(this, null).run() }

    /**
     * Only ApiResult.Error becomes a failure carrying its message; Success and any other subtype
     * become success(value).
     */
    private fun <T> ApiResult<*>.toResult(value: T): Result<T> =
        if (this is ApiResult.Error) Result.failure(Exception(message)) else Result.success(value)

    // ==================== ViewModel 销毁 ====================
    override fun onCleared() {
        super.onCleared()
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is swallowed here.
            getApplication<Application>().unregisterReceiver(vpnStateReceiver)
        } catch (_: Exception) {}
    }
}

/** 节点分组名：服务端 region，缺省时取国家名 */
val NodeItem.groupName: String get() = region ?: getDisplayName()
