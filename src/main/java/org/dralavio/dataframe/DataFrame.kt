package org.dralavio.dataframe

import kotlin.reflect.KClass

/**
 * A table of values addressed by row keys R and column keys C. Each key also has an address, its
 * position from 0.
 */
interface DataFrame<R, C, V> {
    val rowCount: Int
    val columnCount: Int

    fun rows(): Iterable<R>
    fun columns(): Iterable<C>

    fun getRowAddress(row: R): Int
    fun getColumnAddress(column: C): Int

    fun getColumnName(column: C): String?
    fun getRowClass(row: R): KClass<*>
    fun getColumnClass(column: C): KClass<*>

    fun getValueAt(row: R, column: C): V?

    companion object
}
