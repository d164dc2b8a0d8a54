/*
 * Base class for restricted suspend lambdas that pairs RestrictedContinuationImpl with
 * FunctionBase, so each instance carries its arity.
 */
package c1

import kotlin.coroutines.Continuation

internal abstract class RestrictedSuspendLambda : kotlin.coroutines.jvm.internal.RestrictedContinuationImpl, kotlin.jvm.internal.FunctionBase<kotlin.Any?> {
    override fun toString(): kotlin.String {
        // With no completion it renders as lambda text; once bound, it uses the continuation's own
        // string form.
        return if (completion == null) kotlin.jvm.internal.Reflection.renderLambdaToString(this@RestrictedSuspendLambda) else super.toString()
    }
    final override val arity: kotlin.Int
    public constructor(arity: kotlin.Int) : this(arity, null)
    public constructor(arity: kotlin.Int, completion: Continuation<Any?>?) : super(completion) {
        this.arity = arity
    }
}
