/*
 * Downloads and decodes the image at the URL in the calling coroutine's context. It then switches
 * to the main thread and passes the bitmap to QrImageLoadCoroutine, or, on any exception, switches
 * to the main thread and calls QrLoadFailedCoroutine instead.
 */
package com.selveto.app.ui

import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

class VipImageLoader(
    private val url: String,
    private val activity: VipActivity,
    private val dialog: AlertDialog,
    private val imageView: ImageView,
    private val textView: TextView
) {
    suspend fun loadImage() {
        try {
            // 1. 加载图片
            val bitmap = URL(url).openStream().use { 
                // decodeStream returns null for data it cannot decode, and that null is passed on
                // as a bitmap rather than treated as a failure; use closes the stream even if
                // decoding throws.
                BitmapFactory.decodeStream(it) // 返回 Bitmap（可空）
            }
            
            // 2. 切回主线程更新 UI
            withContext(Dispatchers.Main) {
                QrImageLoadCoroutine(
                    activity, dialog, imageView, bitmap, textView, null
                ).invoke(this, null)
            }
        } catch (e: Exception) {
            // 3. 切回主线程处理错误
            withContext(Dispatchers.Main) {
                // This catch covers exceptions from opening or reading the URL and also exceptions
                // thrown by the success handler inside withContext.
                QrLoadFailedCoroutine(
                    activity, dialog, textView, null
                ).invoke(this, null)
            }
        }
    }
}
