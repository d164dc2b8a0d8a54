package com.selveto.app.ui

import com.selveto.app.api.DeviceItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Lambda 类，按 id 分发不同逻辑。
 *
 * - id=0：收到 DeviceItem 后在 IO 调度器上启动 LiftDeviceJob
 * - id=1：集合 toString 的元素格式化，元素为集合自身时返回 "(this Collection)"
 * - id=2：忽略参数，调用目标 Function0
 * - id=3：按 IntRange 截取目标 CharSequence
 * - id=4：以 Unit 恢复目标续体
 * - id=5：调用异常转换函数，消息不一致或调用出错时返回 null
 * - 其他：调用目标的 b()
 */
internal class SwitchLambda(
    private val id: Int,
    private val target: Any?
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? = when (id) {
        0 -> {
            val activity = target as DeviceManagerActivity
            val deviceId = (p1 as DeviceItem).device
            // A new scope is not tied to the activity lifecycle, so the job keeps running after
            // the screen closes.
            CoroutineScope(Dispatchers.IO).launch {
                LiftDeviceJob(activity, deviceId).run()
            }
            Unit
        }
        1 -> {
            // Collection toString -> "(this Collection)" if self, else toString()
            (if (p1 === target) "(this Collection)" else p1.toString())
        }
        2 -> {
            (target as Function0<*>).invoke()
        }
        3 -> {
            (target as CharSequence).substring(p1 as IntRange)
        }
        5 -> {
            val e = p1 as Throwable
            val func1 = target as Function1<Throwable, Throwable>
            val inv = try {
                val r = (func1).invoke(e)
                // The converted throwable is kept only if its message equals the original message
                // or the original's toString.
                if (e.message != r.message && r.message != e.toString()) null else r
            } catch (t: Throwable) {
                null
            }
            inv
        }
        4 -> {
            (target as kotlin.coroutines.Continuation<Unit>).resumeWith(Result.success(Unit))
            Unit
        }
        else -> {
            (target as kotlinx.coroutines.DisposableHandle).dispose()
            Unit
        }
    }
}
