/*
 * Context-carrying counterpart that runs no code of its own: its single step returns a successful
 * resume value and rethrows a failed one.
 */
package kotlin.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * A non-restricted continuation that completes with `result.getOrThrow()`.
 */
internal class ResultContinuation(
    completion: Continuation<Any?>,
    context: CoroutineContext,
) : ContinuationImpl(completion, context) {
    override fun invokeSuspend(result: Result<Any?>): Any? =
        result.getOrThrow()
}
