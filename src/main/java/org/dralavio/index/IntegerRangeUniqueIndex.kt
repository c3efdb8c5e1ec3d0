package org.dralavio.index

/**
 * The integers from first to last, both included; last = first - 1 gives an empty index.
 */
class IntegerRangeUniqueIndex(private val first: Int, private val last: Int) : UniqueIndex<Int> {
    override val size: Int get() = last - first + 1

    override fun getAddress(key: Int): Int = if (key in first..last) key - first else -1

    override fun iterator(): Iterator<Int> = (first..last).iterator()
}
