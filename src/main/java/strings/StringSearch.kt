/*
 * Implements two-argument function objects whose kind picks the job. Kind 0 finds the earliest
 * delimiter from a start index and gives its index and length, or null. Other kinds add an element
 * to a coroutine context.
 */
package strings

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Lambda

/**
 * Shared two-argument lambdas: kind 0 finds the first delimiter at or after a start index
 * and returns its index and length; any other kind adds a context element to a context.
 */
class StringSearch(
    @JvmField val kind: Int,
    @JvmField val delimiters: Any?,
    @JvmField val ignoreCase: Boolean,
) : Lambda<Any?>(2), (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        if (kind == 0) {
            val text = p1 as CharSequence
            val startIndex = (p2 as Number).toInt()
            val delimiters = delimiters as List<String>
            // A single case-sensitive delimiter uses indexOf. Otherwise, positions from the
            // clamped start through text.length are scanned, and the first listed delimiter
            // matching at a position wins, not the longest.
            val found: Pair<Int, String>? = if (!ignoreCase && delimiters.size == 1) {
                val delimiter = delimiters.single()
                val index = text.indexOf(delimiter, startIndex, ignoreCase = false)
                if (index < 0) null else index to delimiter
            } else {
                var match: Pair<Int, String>? = null
                for (index in startIndex.coerceAtLeast(0)..text.length) {
                    val delimiter = delimiters.firstOrNull {
                        if (text is String) it.regionMatches(0, text, index, it.length, ignoreCase)
                        else it.regionMatches(0, text, index, it.length, ignoreCase)
                    }
                    if (delimiter != null) {
                        match = index to delimiter
                        break
                    }
                }
                match
            }
            // For example, text a,b;c with delimiters ; and , searched from 0 gives (1, 1),
            // because the comma at index 1 comes first.
            return found?.let { it.first to it.second.length }
        }
        return (p1 as kotlin.coroutines.CoroutineContext).plus(p2 as kotlin.coroutines.CoroutineContext.Element)
    }
}
