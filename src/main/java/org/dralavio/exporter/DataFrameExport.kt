package org.dralavio.exporter

import org.dralavio.dataframe.DataFrame

/**
 * Writes data frames to a destination until closed.
 */
interface DataFrameExport {
    fun <R, C, V> write(dataFrame: DataFrame<R, C, V>)

    fun close()
}
