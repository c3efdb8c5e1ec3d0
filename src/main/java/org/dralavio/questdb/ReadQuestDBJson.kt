/*
 * Builds a data frame from a query reply already in hand, as JSON text or a parsed JSON object,
 * with no network call.
 */
package org.dralavio.questdb

import com.macrofocus.common.json.JsonObject
import org.dralavio.dataframe.DataFrame

fun DataFrame.Companion.readQuestDBJson(json: String, dateTimeHanding: DateTimeHandling = DateTimeHandling.String, vararg geomColumns: String): DataFrame<Int, String, Any> {
    return QuestDBDataFrame(json, dateTimeHanding, *geomColumns)
}

/**
 * Takes an already parsed object instead of text.
 */
fun DataFrame.Companion.readQuestDBJson(json: JsonObject, dateTimeHanding: DateTimeHandling = DateTimeHandling.String, vararg geomColumns: String): DataFrame<Int, String, Any> {
    return QuestDBDataFrame(json, dateTimeHanding, *geomColumns)
}
