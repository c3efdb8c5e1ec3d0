/*
 * Sends a query over HTTP and builds a data frame from the reply's JSON text.
 */
package org.dralavio.questdb

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.dralavio.dataframe.DataFrame

fun DataFrame.Companion.readQuestDB(query: String, dateTimeHanding: DateTimeHandling = DateTimeHandling.String, vararg geomColumns: String) :DataFrame<Int, String, Any> {
    val client = HttpClient()
    // Blocks the caller until the body is read; use then closes this call's client.
    val json = client.use { runBlocking(Dispatchers.IO) {
        query(query, client).bodyAsText()
    } }

    return QuestDBDataFrame(json, dateTimeHanding, *geomColumns)
}
