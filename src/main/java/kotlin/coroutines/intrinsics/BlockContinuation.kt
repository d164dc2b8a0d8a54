/*
 * Adapts a plain block that takes a continuation into a ContinuationImpl state machine carrying
 * the given context.
 */
package kotlin.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * A non-restricted continuation that runs [block] on its first resume and passes the next result through.
 */
internal class BlockContinuation(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: (Continuation<Any?>) -> Any?,
) : ContinuationImpl(completion, context) {
    private var label = 0

    /**
     * At label 0, a failed first result is rethrown; otherwise block runs with this continuation,
     * and whatever it returns becomes this step's result. At label 1, the value it resumed with is
     * returned. Any later resume raises an error.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? =
        when (label) {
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
