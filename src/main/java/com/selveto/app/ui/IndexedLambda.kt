/*
 * Holds single-argument function objects whose behavior is picked by an index fixed at
 * construction, with seven shared instances in the companion. invoke branches on that index, so
 * one class serves every case.
 */
package com.selveto.app.ui

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda

/**
 * Shared single-argument lambdas; [index] selects which one an instance is.
 */
class IndexedLambda(@JvmField val index: Int) : Lambda<Any?>(1), (Any?) -> Any? {

    fun accept(it: Any?) {
    }

    /**
     * Indices 0–2 return Unit and ignore the argument. Index 3, and any unlisted index, casts the
     * argument first, so an argument of the wrong type throws ClassCastException. Indices 5 and 6
     * return null when the element is not that dispatcher type.
     */
    override fun invoke(p1: Any?): Any? = when (index) {
        0, 1, 2 -> accept(p1)
        3 -> {
            p1 as String?
            Unit
        }
        4 -> p1 == null
        5 -> (p1 as CoroutineContext.Element?) as? kotlinx.coroutines.CoroutineDispatcher
        6 -> (p1 as CoroutineContext.Element?) as? kotlinx.coroutines.ExecutorCoroutineDispatcher
        else -> {
            p1 as Throwable?
            null
        }
    }

    companion object {
        @JvmField val ITEM_NO_OP = IndexedLambda(0)
        @JvmField val ITEM_CALLBACK_NO_OP = IndexedLambda(1)
        @JvmField val ITEM_LISTENER_NO_OP = IndexedLambda(2)
        @JvmField val TEXT_NO_OP = IndexedLambda(3)
        @JvmField val IS_NULL = IndexedLambda(4)
        @JvmField val ELEMENT_CAST = IndexedLambda(5)
        @JvmField val OTHER_ELEMENT_CAST = IndexedLambda(6)
    }
}
