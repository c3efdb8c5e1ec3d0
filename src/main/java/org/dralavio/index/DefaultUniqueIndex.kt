/*
 * Looks up each key's list position through a map built once; absent keys give -1.
 */
package org.dralavio.index

class DefaultUniqueIndex<K>(private val keys: List<K>) : UniqueIndex<K> {
    /**
     * A repeated key keeps its last position.
     */
    private val addresses: Map<K, Int> = keys.withIndex().associate { (index, key) -> key to index }

    override val size: Int get() = keys.size

    override fun getAddress(key: K): Int = addresses[key] ?: -1

    override fun iterator(): Iterator<K> = keys.iterator()
}
