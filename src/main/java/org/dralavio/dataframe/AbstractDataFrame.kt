package org.dralavio.dataframe

import org.dralavio.index.UniqueIndex

/**
 * Rows keyed by Int and columns named by String; rows, columns, counts, addresses and column names
 * all come from the two indexes.
 */
abstract class AbstractDataFrame : DataFrame<Int, String, Any> {
    protected abstract val rowIndex: UniqueIndex<Int>
    protected abstract val columnIndex: UniqueIndex<String>

    override val rowCount: Int get() = rowIndex.size
    override val columnCount: Int get() = columnIndex.size

    override fun rows(): Iterable<Int> = rowIndex
    override fun columns(): Iterable<String> = columnIndex

    override fun getRowAddress(row: Int): Int = rowIndex.getAddress(row)
    override fun getColumnAddress(column: String): Int = columnIndex.getAddress(column)

    override fun getColumnName(column: String): String? = column
}
