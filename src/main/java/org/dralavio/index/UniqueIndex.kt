package org.dralavio.index

/**
 * Distinct keys in order; the address of a key is its position, or -1 for a key not held.
 */
interface UniqueIndex<K> : Iterable<K> {
    val size: Int

    fun getAddress(key: K): Int
}
