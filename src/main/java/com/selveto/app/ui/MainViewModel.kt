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
import com.selveto.app.api.UserInfoData
import com.selveto.app.api.UserSession
import com.selveto.app.api.parseUtcToBeijing
import com.selveto.app.service.VpnTunnelService
import sms.SmsSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val apiRepository = ApiRepository(application)
    private val configStore = SmsSettings(application)

    // VIP 倒计时 Job（用于取消）
    private var vipCountdownJob: Job? = null

    // ==================== 配置与 VPN 状态 ====================
    private val configsLive = MutableLiveData<List<ConfigItem>>(emptyList())

    private val selectedConfigLive = MutableLiveData<ConfigItem?>(null)
    val selectedConfig = selectedConfigLive

    private val vpnStateLive = MutableLiveData<ConnectionState>(ConnectionState.DISCONNECTED)
    val vpnState = vpnStateLive
    private val vpnMessageLive = MutableLiveData<String>("")
    val vpnMessage = vpnMessageLive
    val error = MutableLiveData<String?>()
    private val loadingLive = MutableLiveData(false)
    val loading = loadingLive
    val refreshing = MutableLiveData(false)
    private val isVipLive = MutableLiveData(false)
    val isVip = isVipLive
    private val isLoggedInLive = MutableLiveData(false)
    val isLoggedIn = isLoggedInLive
    private val currentSessionLive = MutableLiveData<UserSession?>(null)
    val currentSession = currentSessionLive

    // 被踢下线通知（多设备登录互斥）
    val deviceKicked = MutableLiveData(false)

    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            // The broadcast carries the state as an enum name; ConnectionState.valueOf throws if
            // the name does not match a constant, so sender and enum must stay in step.
            val state = intent.getStringExtra("state") ?: return
            val msg = intent.getStringExtra("message") ?: ""
            // postValue is used because this may run off the main thread; the state and message
            // are posted separately and may reach observers as two updates.
            vpnStateLive.postValue(ConnectionState.valueOf(state))
            vpnMessageLive.postValue(msg)
        }
    }

    init {
        loadSelectedConfig()
        val app = getApplication<Application>()
        val filter = IntentFilter("com.selveto.app.VPN_STATE")
        // From Android 13 a receiver registered at runtime must declare whether it is exported;
        // NOT_EXPORTED keeps the state broadcast limited to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(vpnStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            app.registerReceiver(vpnStateReceiver, filter)
        }
    }

    fun loadSelectedConfig() {
        val configs = configStore.getConfigs()
        configsLive.value = configs
        val savedId = (configStore.prefs as SharedPreferences).getString("selected_config_id", null)
        // An unknown or missing saved id falls back to the smart-selection entry with id "-1", the
        // same id NodeAdapter treats as smart selection.
        val selected = configs.find { it.id == savedId } ?: ConfigItem(id = "-1", name = "智能选择")
        selectedConfigLive.value = selected
    }

    // ==================== 节点列表缓存 ====================
    private val userLive = MutableLiveData<List<UserInfoData>>(emptyList())
    val userList = userLive
    private val nodesLive = MutableLiveData<List<String>?>(null)
    val nodes = nodesLive

    // 校验当前设备是否仍在登录设备列表中（被踢下线）
    fun checkDeviceKicked(result: ApiResult.Success<UserInfoData>) {
        val currentAndroidId = apiRepository.getDeviceIdExternal()
        val loginDevices = result.data.loginDevices
        // An empty device list is read as no information rather than as being kicked, so only a
        // non-empty list without this device raises the flag.
        if (loginDevices.isNotEmpty() && !loginDevices.contains(currentAndroidId)) {
            Log.w("MainViewModel", "checkDeviceKicked: device not in login_device, id=$currentAndroidId")
            deviceKicked.postValue(true)
        }
    }

    fun disconnect(context: MainActivity) {
        val intent = Intent(context, VpnTunnelService::class.java)
        intent.action = "com.selveto.app.DISCONNECT"
        context.startService(intent)
    }

    fun requestUserInfo(callback: UserInfoCallback) {
        viewModelScope.launch {
            val result = apiRepository.getDeviceProfile()
            callback.onResult(result)
        }
    }

    /**
     * The callback is deferred through a coroutine launch, so it runs after this call returns, but
     * the value was already loaded synchronously above.
     */
    fun reloadConfigs(onLoaded: (ConfigItem?) -> Unit) {
        loadSelectedConfig()
        viewModelScope.launch {
            onLoaded(selectedConfigLive.value)
        }
    }

    fun refreshNodes() {
        if (!apiRepository.isLoggedIn) {
            return
        }
        // Set before the launch so observers see refreshing at once; the finally block clears it
        // on success, error or cancellation.
        refreshing.value = true
        viewModelScope.launch {
            try {
                val result = apiRepository.getDeviceProfile()
                if (result is ApiResult.Success) {
                    checkDeviceKicked(result)
                } else if (result is ApiResult.Error) {
                    error.postValue(result.message)
                }
            } finally {
                refreshing.postValue(false)
            }
        }
    }

    fun selectNode(config: ConfigItem) {
        (configStore.prefs as SharedPreferences).edit().putString("selected_config_id", config.id).apply()
        selectedConfigLive.value = config
    }

    fun startVipCountdown() {
        // Any earlier countdown is cancelled first, so calling this again after a session change
        // leaves at most one pending refresh.
        vipCountdownJob?.cancel()
        val session = apiRepository.getSession() ?: return
        if (session.vipTimer.isEmpty()) return
        // Stays -1 when parsing fails, so a bad timer string is treated like an expired one and no
        // countdown starts.
        var remaining = -1L
        try {
            val expireAt = parseUtcToBeijing(session.vipTimer)
            // Both sides are Asia/Shanghai local times; for example an expiry of 12:00 seen at
            // 11:59:30 gives 30000 ms.
            remaining = Duration.between(
                ZonedDateTime.now(ZoneId.of("Asia/Shanghai")).toLocalDateTime(),
                expireAt
            ).toMillis()
        } catch (_: Exception) {}
        if (remaining <= 0L) return
        Log.d("VipCountdown", "VIP 倒计时启动，剩余 ${remaining / 1000}s")
        // Launched in viewModelScope, so the countdown is cancelled along with the ViewModel and
        // never fires after it is cleared.
        vipCountdownJob = viewModelScope.launch {
            delay(remaining)
            // 倒计时结束后刷新用户信息
            refreshNodes()
        }
    }

    // ==================== ViewModel 销毁 ====================
    override fun onCleared() {
        super.onCleared()
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is swallowed here.
        try {
            getApplication<Application>().unregisterReceiver(vpnStateReceiver)
        } catch (_: Exception) {}
    }
}
