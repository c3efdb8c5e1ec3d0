/*
 * Writes data frames into tables, replacing or appending rows, through one cached export object
 * per table name.
 */
package org.dralavio.questdb

import io.questdb.cairo.CairoEngine
import org.dralavio.dataframe.DataFrame

/**
 * Keyed by name alone, so a name keeps the engine from its first call.
 */
private val map = HashMap<String, QuestDBDataFrameExport>()

fun <R, C, V> DataFrame<R, C, V>.writeQuestDB(engine: CairoEngine, tableName: String) {
    val export = getQuestDBDataFrameExport(engine, tableName)
    // Truncating first leaves the table holding only this frame's rows.
    export.truncate()
    export.write(this)
}

fun <R, C, V> DataFrame<R, C, V>.appendQuestDB(engine: CairoEngine, tableName: String) {
    val export = getQuestDBDataFrameExport(engine, tableName)
    export.write(this)
}

private fun getQuestDBDataFrameExport(engine: CairoEngine, tableName: String): QuestDBDataFrameExport {
    return map.getOrPut(tableName) { QuestDBDataFrameExport(engine, tableName) }
}
