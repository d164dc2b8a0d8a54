/*
 * Restricted continuation with one step and no state: a successful resume value is returned as-is,
 * and a failure is rethrown.
 */
package kotlin.coroutines.intrinsics

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl

/**
 * A restricted continuation that completes with `result.getOrThrow()`.
 */
internal class RestrictedResultContinuation(
    completion: Continuation<Any?>,
) : RestrictedContinuationImpl(completion) {
    override fun invokeSuspend(result: Result<Any?>): Any? =
        result.getOrThrow()
}
