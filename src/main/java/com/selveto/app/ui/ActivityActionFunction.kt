/*
 * Runs a deferred action chosen by type: 0, 1 and 3 finish their activity, 2 refreshes login
 * configs, and any other type returns ctx. ctx must match its type's activity, or the cast throws.
 */
package com.selveto.app.ui

internal class ActivityActionFunction(
    private val type: Int,
    private val ctx: Any
) : () -> Any {
    override fun invoke(): Any {
        when (type) {
            0 -> (ctx as BindEmailActivity).finish()
            1 -> (ctx as BindPhoneActivity).finish()
            2 -> {
                (ctx as LoginActivity).viewModel.refreshConfigs(LoginResultCallback(ctx, 1))
            }
            3 -> (ctx as VipActivity).finish()
            // Any other type simply yields the stored object
            else -> return ctx
        }
        return Unit
    }
}
