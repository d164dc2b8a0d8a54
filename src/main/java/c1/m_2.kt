package c1

import kotlin.coroutines.h_2

public abstract class m_2 : d_2, kotlin.jvm.internal.FunctionBase<kotlin.Any?> {
    override fun toString(): kotlin.String {
        return if (completion == null) kotlin.jvm.internal.Reflection.renderLambdaToString(this@m_2) else super.toString()
    }
    public override val arity: kotlin.Int
    public constructor(arity: kotlin.Int) : this(arity, null)
    public constructor(arity: kotlin.Int, completion: h_2?) : super(completion) {
        this.arity = arity
    }
}
