package kotlin.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/**
 * A restricted continuation that runs [block] on its first resume and passes the next result through.
 */
internal class RestrictedBlockContinuation(
    completion: Continuation<Any?>,
    private val block: (Continuation<Any?>) -> Any?,
) : RestrictedContinuationImpl(completion) {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
            // On the first resume, a failure is rethrown before block runs; label is already 1, so
            // a later resume returns its value instead of rerunning block.
            0 -> {
                label = 1
                result.getOrThrow()
                block(this)
            }
            1 -> {
                label = 2
                result.getOrThrow()
            }
            else -> error("This coroutine had already completed")
        }
}
