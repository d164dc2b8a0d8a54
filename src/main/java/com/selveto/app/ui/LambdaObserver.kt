/*
 * Wraps a Kotlin function as a LiveData Observer that forwards each value to it. equals and
 * hashCode follow the wrapped function, so adapters around one function compare equal.
 */
package com.selveto.app.ui

class LambdaObserver<T>(private val function: kotlin.jvm.functions.Function1<T, kotlin.Unit>) : androidx.lifecycle.Observer<T>, kotlin.jvm.internal.FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(t: T) = function.invoke(t)

    override fun equals(other: Any?) = other is androidx.lifecycle.Observer<*> && other is kotlin.jvm.internal.FunctionAdapter && function == other.functionDelegate

    override fun hashCode() = function.hashCode()
}
