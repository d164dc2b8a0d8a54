package generator

/**
 * Minimal [Iterator] over a [GeneratorSequence], memoizing one value ahead so
 * `hasNext()` can report completion without consuming the terminating `null`.
 */
internal class GeneratorIterator<T : Any>(
    val sequence: GeneratorSequence<T>,
) : Iterator<T> {
    /** -2 = not started, -1 = next value not computed yet, 1 = next value ready, 0 = done */
    var state = -2
    var nextValue: T? = null

    fun computeNext() {
        // After the first value, each one comes from the previous one; once next() returns null,
        // state 0 is never left.
        nextValue = if (state == -2) sequence.initial()
        else sequence.next(nextValue!!)
        state = if (nextValue == null) 0 else 1
    }

    override fun hasNext(): Boolean {
        if (state < 0) computeNext()
        return state == 1
    }

    override fun next(): T {
        if (state < 0) computeNext()
        if (state == 0) throw NoSuchElementException()
        val value = nextValue!!
        // Marks the value as consumed, so the next hasNext() or next() computes a fresh one.
        state = -1
        return value
    }
}
