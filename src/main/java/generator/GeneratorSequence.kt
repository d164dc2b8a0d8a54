/*
 * Wraps two functions that give a first value and each value's successor; either may return null.
 */
package generator

internal class GeneratorSequence<T : Any>(
    private val getInitialValue: () -> T?,
    private val getNextValue: (T) -> T?,
) {
    fun initial(): T? = getInitialValue()

    fun next(value: T): T? = getNextValue(value)
}
