/*
 * Lists the login devices in a RecyclerView. submit replaces the whole list. Each row shows the
 * device name, a current-device label and a lift button. The button's click listener leads to
 * onDeviceClick, which passes the item to the onLift callback given by the owner.
 */
package com.selveto.app.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.selveto.app.R
import com.selveto.app.api.DeviceItem

class DeviceAdapter(
    private val onLift: (DeviceItem) -> Any?
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    /**
     * This is an owned copy: submit clears it and refills it from the list passed in.
     */
    private val items = mutableListOf<DeviceItem>()

    companion object {
        @JvmStatic
        fun onDeviceClick(adapter: DeviceAdapter, item: DeviceItem, view: View) {
            adapter.onLift(item)
        }
    }

    class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDeviceName: TextView = view.findViewById(R.id.tvDeviceName)
        val tvDeviceCurrent: TextView = view.findViewById(R.id.tvDeviceCurrent)
        val btnLift: TextView = view.findViewById(R.id.btnLift)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun submit(list: List<DeviceItem>) {
        items.clear()
        items.addAll(list)
        // A full refresh, since the whole list is replaced at once.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DeviceViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
    )

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val item = items[position]
        holder.tvDeviceName.text = item.device
        // The label is hidden on reused rows whose item is not current.
        holder.tvDeviceCurrent.isVisible = item.isCurrent
        // A new listener is set on every bind because holders are reused for other items.
        holder.btnLift.setOnClickListener(DeviceClickListener(0, this, item))
    }
}
