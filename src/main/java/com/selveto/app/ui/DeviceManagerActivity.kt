/*
 * Shows the account's login devices and lets the user lift one through the adapter's callback.
 * onCreate fills the list at once from the stored session, then starts DeviceManagerLoader on the
 * IO dispatcher. loadDevices rebuilds the rows from the session each time it is called.
 * showMessage reports in a one-button dialog unless the activity is going away.
 */
package com.selveto.app.ui

import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selveto.app.R
import com.selveto.app.api.ApiRepository
import com.selveto.app.api.DeviceItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DeviceManagerActivity : AppCompatActivity() {

    private val viewModel: MainViewModel by viewModels()

    /**
     * Read through the ViewModel on each access, not cached.
     */
    val apiRepository: ApiRepository get() = viewModel.apiRepository

    /**
     * The adapter is built at construction. Its lift callback is a SwitchLambda with index 0 that
     * holds this activity.
     */
    private val adapter = DeviceAdapter(SwitchLambda(0, this))

    companion object {
        @JvmStatic
        fun showMessage(activity: DeviceManagerActivity, msg: String) {
            if (activity.isFinishing || activity.isDestroyed) return
            AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton("\u786e\u5b9a", ConfirmDialogListener(null, 3))
                .showDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_manager)
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        val rvDevices = findViewById<RecyclerView>(R.id.rvDevices)
        rvDevices.layoutManager = LinearLayoutManager(this)
        rvDevices.adapter = adapter
        // The stored list is shown first, so the screen is not empty while the reload runs.
        loadDevices()
        // the stored session may be older than the account's device list: reload it from /users/me
        lifecycleScope.launch(Dispatchers.IO) { DeviceManagerLoader(this@DeviceManagerActivity) }
    }

    fun loadDevices() {
        val current = apiRepository.getDeviceIdExternal()
        // With no session the list is empty. Each device is marked current when it equals the id
        // from getDeviceIdExternal.
        val devices = apiRepository.session?.loginDevices ?: emptyList()
        adapter.submit(devices.map { DeviceItem(device = it, isCurrent = it == current) })
    }
}
